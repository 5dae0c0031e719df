package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.xtest.common.containers.Pair;

/**
 * Class which contains a list of <code>IPathElement</code> objects.
 * <p>
 * Elements are appended at the end of the list. This container can also contain
 * another instance of <code>FlowPathElementsContainer</code> as its middle part,
 * which is shared instead of being copied.
 * </p><p>
 * Indexes of the first element and of the one after the last element are available via the
 * <code>getFirstElementIndex</code> method and <code>getNextAfterLastElementIndex</code> method accordingly.
 * </p>
 * <p>To iterate through the <code>FlowPathElementsContainer</code> one should use an instance of its inner
 * class, Indexer. To get such one, one should use the <code>createIndexer</code> method to get it
 * based on index of the path element, or the <code>getFirstElementIndexer</code> or <code>getLastElementIndexer</code>
 * method to get the one for the first or for the last element in the path.
 * </p><p>
 * To move to the next element in path, one should use the <code>moveForward</code> method of the <code>FlowPathElementsContainer.Indexer</code> class.
 * To move to the previous element in path, one should use the <code>moveBackward</code> method of the <code>FlowPathElementsContainer.Indexer</code> class.
 * </p>
 */
public class FlowPathElementsContainer {

	// Main elements of the list
	private final IPathChunk _headElements;
	private final FlowPathElementsContainer _middleElements;
	private final IPathChunk _tailElements;
	
	// container settings
	/** Size of inside list. */
	private int _size;
	/** Index of the first element in inside list. */
	private int _firstElementIndex;
	/** Index of the next element after the last one of the list */
	private int _nextAfterLastElementIndex;

	// precalculated values
	/** Size of the middle part */
	private int _middleSize;
	/** Cached path chunks */ 
	private IPathChunk[] _pathChunks;
	/** Index of path chunk with the first element inside */ 
	private int _firstNonEmptyChunk;
	/** Index of path chunk with the last element inside */ 
	private int _lastNonEmptyChunk;
	/** Array of non-decreasing values of the first elements' indexes of cached path chunks */
	private int[] _pathChunksFirstIndices;
	/** Offset added to a chunk index to get its position in <code>_pathChunks</code> */
	private int _pathChunksOffset = 0;
	
	public FlowPathElementsContainer() {
		this(null);
	}
	
	public FlowPathElementsContainer(FlowPathElementsContainer middleElements) {
		_headElements = new SimplePathChunk();
		_middleElements = middleElements;
		_tailElements = new SimplePathChunk();

		refreshCaches();
	}
	
	/** Returns total elements count in this <code>FlowPathElementsContainer</code>*/	
	public int size() {
		return _size;
	}

	/** Returns first index for element, available in the path.
	 * @return number of first index
	 */
	public int getFirstElementIndex() {
		return _firstElementIndex;
	}

	/** Returns index of the next element, which is available after the
	 * last available element.  Namely, all indexes of the elements which are
	 * a part of path, are less than the <code>getNextAfterLastElementIndex()</code>
	 * and more than or equal to the <code>getFirstElementIndex()</code>.
	 * @return number of the first index for element which is located after
	 * 		the last valid one
	 */
	public int getNextAfterLastElementIndex() {
		return _nextAfterLastElementIndex;
	}

	/** Returns indexer (of object type <code>FlowPathElementsContainer.Indexer</code>) for the first element
	 * in the path.
	 * @return new object of type <code>FlowPathElementsContainer.Indexer</code>, which contains the first
	 * 		element of the path
	 */
	public Indexer getFirstElementIndexer() {
		IPathChunk chunk = getPathChunk(_firstNonEmptyChunk);
		
		return new Indexer(getFirstElementIndex(), _firstNonEmptyChunk, chunk, chunk.getFirst());
	}
	
	/**
	 * Returns indexer (of object type <code>FlowPathElementsContainer.Indexer</code>) for the last element
	 * in the path.
	 * @return new object of type <code>FlowPathElementsContainer.Indexer</code>, which contains the last
	 * 		element of the path
	 */
	public Indexer getLastElementIndexer() {
		IPathChunk chunk = getPathChunk(_lastNonEmptyChunk);
		
		return new Indexer(getNextAfterLastElementIndex() - 1, _lastNonEmptyChunk, chunk, chunk.getLast());
	}
	
	/**
	 * Creates the indexer, used to index the path and returns it.
	 * @param index index of the element inside the path
	 * @return created indexer, which refers to element with given index
	 */
	public Indexer createIndexer(int index) {
		return new Indexer(index, this);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		
		FlowPathElementsContainer otherContainer = (FlowPathElementsContainer)other;
		int otherSize = otherContainer.size();
		int size = size();
		if (otherSize != size) {
			return false;
		}
		
		// Sizes were checked as equal first, so both indexers reach the end together. Element
		// comparison uses IPathElement.equals in path order.
		Indexer firstIndexer = getFirstElementIndexer();
		Indexer secondIndexer = otherContainer.getFirstElementIndexer();
		while (firstIndexer.isInsideThePath()) {
			if (!firstIndexer.getReferenced().equals(secondIndexer.getReferenced())) {
				return false;
			}
			firstIndexer.moveForward(this);
			secondIndexer.moveForward(otherContainer);
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		Indexer indexer = getFirstElementIndexer();
		// hasNext stops before the last element, so the last element never contributes to the
		// hash. Equal containers still get equal hashes, because the whole loop depends only on
		// the elements.
		while (indexer.hasNext(this)) {
			IPathElement referenced = indexer.getReferenced();
			result = 37 * result + referenced.hashCode();
			indexer.moveForward(this);
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		Indexer indexer = getFirstElementIndexer();
		
		StringBuilder result = new StringBuilder();
		while (indexer.isInsideThePath()) {
			IPathElement referenced = indexer.getReferenced();
			result.append(referenced.toString()).append(IStringConstants.LINE_SEPARATOR);
			indexer.moveForward(this);
		}
		
		return result.toString();
	}
	
	/**
	 * Returns element, which is the first one available in the <code>FlowPathElementsContainer</code>.
	 * @return element, which is the first one in the <code>FlowPathElementsContainer</code>.
	 */
	public IPathElement getFirst() {
		// _firstNonEmptyChunk + _pathChunksOffset provides index of chunk including first element
		return _pathChunks[_firstNonEmptyChunk + _pathChunksOffset].getFirst().getElement();
	}

	/**
	 * Returns element, which is the last one available in the <code>FlowPathElementsContainer</code>.
	 * @return element, which is the last one in the <code>FlowPathElementsContainer</code>.
	 */
	public IPathElement getLast() {
		// _lastNonEmptyChunk + _pathChunksOffset provides index of chunk including last element
		return _pathChunks[_lastNonEmptyChunk + _pathChunksOffset].getLast().getElement();
	}
	
	public IPathElement get(int index) {
		Pair<Integer, Integer> positionInChunks = getElementPositionInPathChunks(index);
		
		// chunk index + _pathChunksOffset provides position of the chunk in _pathChunks
		int chunkInternalIndex = positionInChunks.getFirst() + _pathChunksOffset;
		
		return _pathChunks[chunkInternalIndex].get(positionInChunks.getSecond()).getElement();
	}
	
	public void addLast(IPathElement element) {
		_tailElements.addLast(element);
		
		// Only the tail grows, so the first index stays fixed while the end index and size move up
		// by one. The cached _pathChunksFirstIndices are not refreshed here; the tail stays the
		// last chunk, so the first indexes of the earlier chunks are still valid.
		_nextAfterLastElementIndex++;
		// The tail chunk now holds the last element
		// _pathChunks.length - 1 - _pathChunksOffset provides index of chunk including last element		
		_lastNonEmptyChunk = (_pathChunks.length - 1) - _pathChunksOffset;
		_size++;
	}
	
	/**
	 * Returns null for chunk numbers outside the non-empty range. The Indexer relies on this to
	 * mark a position outside the path.
	 */
	private IPathChunk getPathChunk(int nonEmptyChunkIndex) {
		if (nonEmptyChunkIndex < _firstNonEmptyChunk || nonEmptyChunkIndex > _lastNonEmptyChunk) {
			return null;
		}
		
		return _pathChunks[nonEmptyChunkIndex + _pathChunksOffset];
	}
	
	/**
	 * Returns the chunk number and the offset inside that chunk. An index before the path maps to
	 * the chunk number just before the first non-empty chunk, and one past the end maps to the
	 * number just after the last non-empty chunk; the offset is -1 in both cases.
	 */
	private Pair<Integer, Integer> getElementPositionInPathChunks(int elementIndex) {
		if (elementIndex < _pathChunksFirstIndices[0]) {
			return new Pair<Integer, Integer>(_firstNonEmptyChunk - 1, -1);
		}
		if (elementIndex - getFirstElementIndex() >= size()) {
			return new Pair<Integer, Integer>(_lastNonEmptyChunk + 1, -1);
		}
		
		int chunk = 0;
		// This is a linear scan for the last chunk whose first index is not greater than the
		// element index. Because empty chunks share the next chunk's first index, the scan moves
		// past them to the non-empty chunk that follows.
		for (int size = _pathChunksFirstIndices.length; chunk < size - 1; ++chunk) {
			if (_pathChunksFirstIndices[chunk + 1] > elementIndex) {
				break;
			}
		}
		
		// Converts the array position back to a chunk number by removing the offset.
		return new Pair<Integer, Integer>(chunk - _pathChunksOffset, elementIndex - _pathChunksFirstIndices[chunk]);
	}
	
	/**
	 * Rebuilds the chunk array, index bounds and per-chunk first indexes from the head, middle and
	 * tail. It runs only from the constructor, so the middle container's layout is captured once;
	 * chunks added to the middle afterwards are not seen by this container.
	 */
	private void refreshCaches() {
		// The middle contributes only the span of its own non-empty chunks. An empty middle
		// contributes nothing, though its index bounds still fix where the head and tail are
		// placed.
		int middleChunkCount = (_middleElements == null || _middleElements.size() <= 0) ? 0 : (_middleElements._lastNonEmptyChunk - _middleElements._firstNonEmptyChunk + 1);
		// head chunk + middle chunks + tail chunk
		int totalChunksCount = 1 + middleChunkCount + 1;
		
		_pathChunks = new IPathChunk[totalChunksCount];

		int currentlyVacatedIndex = 1;
		_pathChunks[0] = _headElements;
		// Copy the non-empty chunks of the middle container
		if (middleChunkCount > 0) {
			// skip the empty head chunk of the middle container
			int startingIndexInMiddle = _middleElements._headElements.size() > 0 ? 0 : 1;
			// The middle's chunk objects are shared rather than copied, so they must not be
			// modified through this container. Only its non-empty run is taken, skipping an empty
			// head chunk.
			System.arraycopy(_middleElements._pathChunks, startingIndexInMiddle, _pathChunks, 1, middleChunkCount);
			currentlyVacatedIndex += middleChunkCount;
		}
		_pathChunks[currentlyVacatedIndex] = _tailElements;
		int additionalSize = 0;
		
		// _pathChunksOffset maps chunk indexes to positions in _pathChunks
		_pathChunksOffset = (_middleElements == null) ? 1 : 1 - _middleElements._firstNonEmptyChunk;
		
		if (_middleElements == null) {
			_middleSize = 0;
			// Without a middle, index 0 is the first tail element and head elements take negative
			// indexes.
			_firstElementIndex = -_headElements.size();
			_nextAfterLastElementIndex = _tailElements.size() + additionalSize;
		} else {
			_middleSize = _middleElements.size();
			// head elements are placed just before the first middle element
			_firstElementIndex = -_headElements.size() + _middleElements.getFirstElementIndex();
			// tail elements are placed just after the last middle element
			_nextAfterLastElementIndex = _tailElements.size() + _middleElements.getNextAfterLastElementIndex() + additionalSize;
		}

		_size = _headElements.size() + _middleSize + _tailElements.size() + additionalSize;

		_pathChunksFirstIndices = new int[_pathChunks.length];
		// Each chunk's first index is the previous chunk's first index plus its size. Example:
		// first index -2 with chunk sizes 2, 3, 1 gives 0 wait; corrected: sizes 2, 3, 1 give
		// first indexes -2, 0, 3, so the values never decrease and empty chunks repeat the next
		// value.
		int previousIndex = _firstElementIndex;
		int previousSize = 0;
		for (int i = 0; i < _pathChunksFirstIndices.length; i++) {
			int index = previousIndex + previousSize;
			previousIndex = index;
			_pathChunksFirstIndices[i] = index;
			previousSize = _pathChunks[i].size();
		}
		
		// An empty container reports chunk 0 as both first and last non-empty chunk. getFirst,
		// getLast and the first and last indexers therefore cannot be used on it.
		if (_size <= 0 || _pathChunks.length <= 0) {
			_firstNonEmptyChunk = 0;
			_lastNonEmptyChunk = 0;
		} else {
			// _pathChunksOffset provides index of chunk including first element
			_firstNonEmptyChunk = _pathChunks[0].size() != 0 ? -_pathChunksOffset : 1 - _pathChunksOffset;
			// _pathChunksOffset provides index of chunk including last element (if exist)
			int chunkIndex = _pathChunks.length - 1;
			_lastNonEmptyChunk = _pathChunks[chunkIndex].size() != 0 ? (chunkIndex - _pathChunksOffset) : (chunkIndex - 1 - _pathChunksOffset);
		}
	}
	
	/**
	 * A doubly linked chunk that grows only at the end. Each new node links itself into the
	 * previous one through the FlowPathElement constructor.
	 */
	private static final class SimplePathChunk extends PathChunk {
		
		
		private SimplePathChunk() {
			super();
		}
		
		@Override
		public void addLast(IPathElement element) {
			if (_last == null) {
				createOneElementPath(element);
			} else {
				_last = new FlowPathElement(element, _last, null);
				_size++;
			}
		}
		
		private void createOneElementPath(IPathElement element) {
			_first = new FlowPathElement(element, null, null);
			_last = _first;
			_size = 1;
		}
	}
	
	/**
	 * A cursor over a container that records the chunk number and node for its position. Movement
	 * takes the container as an argument, so the indexer must only be used with the container it
	 * was created for.
	 */
	public static final class Indexer {

		/** Index of current object of <code>FlowPathElementsContainer.Indexer</code> class. */
		private int _index;
		
		private int _currentPathChunk;
		private IPathChunk _chunk;
		private FlowPathElement _firstElementOfCurrentChunk;
		private FlowPathElement _lastElementOfCurrentChunk;
		private FlowPathElement _element;
		
		/**
		 * Creates the <code>FlowPathElementsContainer.Indexer</code>, used to index the path.
		 * If the index is outside of the path, the indexer does not reference any element.
		 * @param globalIndex index of the element inside of path
		 * @param container <code>FlowPathElementsContainer</code> object, which indexes are referenced to
		 */
		public Indexer(int globalIndex, FlowPathElementsContainer container) {
			_index = globalIndex;
			Pair<Integer, Integer> positionInChunks = container.getElementPositionInPathChunks(_index);
			_currentPathChunk = positionInChunks.getFirst();
			updateCurrentChunk(container.getPathChunk(_currentPathChunk));
			// The offset within the chunk is used only when the index fell inside the path.
			// Otherwise the chunk is null and so is the element.
			_element = _chunk != null ? _chunk.get(positionInChunks.getSecond()) : null;
		}
		
		private Indexer(int globalIndex, int pathChunk, IPathChunk chunk, FlowPathElement element) {
			_index = globalIndex;
			_currentPathChunk = pathChunk;
			updateCurrentChunk(chunk);
			_element = element;
		}
		
		public Indexer getCopy() {
			return new Indexer(_index, _currentPathChunk, _chunk, _element);
		}
		
		/**
		 * Creates copy of the current <code>FlowPathElementsContainer.Indexer</code> object, moves its
		 * index strictly to the next element of the path and return it as a result.
		 * @param container <code>FlowPathElementsContainer</code> object, which contains path, 
		 * 		that this <code>FlowPathElementsContainer.Indexer</code> refers to
		 * @return instance of new <code>FlowPathElementsContainer.Indexer</code> object, which references
		 * 		to the next element in the path
		 */
		public Indexer createNext(FlowPathElementsContainer container) {
			Indexer result = getCopy();
			result.moveForward(container);
			return result;
		}
		
		/**
		 * Creates copy of the current <code>FlowPathElementsContainer.Indexer</code> object, moves its
		 * index strictly to the previous element of the path and return it as
		 * a result.
		 * @param container <code>FlowPathElementsContainer</code> object, which contains path, 
		 * 		that this <code>FlowPathElementsContainer.Indexer</code> refers to
		 * @return instance of new <code>FlowPathElementsContainer.Indexer</code> object, which references
		 * 		to the previous element in the path
		 */
		public Indexer createPrevious(FlowPathElementsContainer container) {
			Indexer result = getCopy();
			result.moveBackward(container);
			return result;
		}
		
		/**
		 * Returns index of current element in a <code>FlowPathElementsContainer</code>
		 * @return index of current element in a <code>FlowPathElementsContainer</code>
		 */
		public int index() {
			return _index;
		}

		/**
		 * Checks if the path, which this <code>FlowPathElementsContainer.Indexer</code> refers to,
		 * contains more elements <u>before</u> current one.
		 * @param container <code>FlowPathElementsContainer</code> object, which contains path, 
		 * 		that this <code>FlowPathElementsContainer.Indexer</code> refers to
		 * @return <code>true</code> if path contains at least one more element before the one
		 * 		referenced by this <code>FlowPathElementsContainer.Indexer</code>, otherwise <code>false</code>.
		 */
		public final boolean hasPrevious(FlowPathElementsContainer container) {
			return _index > container.getFirstElementIndex();
		}
		
		/**
		 * Checks if the path, which this <code>FlowPathElementsContainer.Indexer</code> refers to,
		 * contains more elements <u>after</u> current one.
		 * @param container <code>FlowPathElementsContainer</code> object, which contains path, 
		 * 		that this <code>FlowPathElementsContainer.Indexer</code> refers to
		 * @return <code>true</code> if path contains at least one more element after the one
		 * 		referenced by this <code>FlowPathElementsContainer.Indexer</code>, otherwise <code>false</code>.
		 */
		public final boolean hasNext(FlowPathElementsContainer container) {
			return _index < container.getNextAfterLastElementIndex() - 1;
		}

		/**
		 * Moves current index strictly to the next index.
		 * @param container <code>FlowPathElementsContainer</code> object, which contains path, 
		 * 		that this <code>FlowPathElementsContainer.Indexer</code> refers to
		 * @throws IllegalStateException if current object of <code>FlowPathElementsContainer.Indexer</code> is
		 * 			already outside of the path after its end. <code>hasNext(container)</code> method
		 * 			may be called to test if <code>FlowPathElementsContainer.Indexer</code> is allowed to 
		 * 			be incremented or not.
		 */
		public final void moveForward(FlowPathElementsContainer container) {
			// Moving within a chunk follows the node links. At a chunk boundary the indexer moves
			// to the next chunk number, so positions never step across chunks through next links.
			if (_lastElementOfCurrentChunk != _element) {
				// When _element is null inside an empty or out-of-range chunk, the last-element
				// field is null too, so this branch is not taken.
				_element = _element.next();
			} else {
				_currentPathChunk++;
				if (_currentPathChunk <= container._lastNonEmptyChunk) {
					_chunk = container._pathChunks[_currentPathChunk + container._pathChunksOffset];
					_firstElementOfCurrentChunk = _chunk.getFirst();
					_lastElementOfCurrentChunk = _chunk.getLast();
					_element = _firstElementOfCurrentChunk;
				} else {
					// It may step exactly one position past the end and be left with no element. A
					// second step forward from there throws.
					if (_currentPathChunk == container._lastNonEmptyChunk + 1) {
						_chunk = null;
						_firstElementOfCurrentChunk = null;
						_lastElementOfCurrentChunk = null;
						_element = null;
					} else {
						throw new IllegalStateException("Trying to move forward from the place outside of the path which does not allow such movement.");
					}
				}
			}
			
			_index++;
		}
		
		/**
		 * Moves current index strictly to the previous index.
		 * @param container <code>FlowPathElementsContainer</code> object, which contains path, 
		 * 		that this <code>FlowPathElementsContainer.Indexer</code> refers to
		 * @throws IllegalStateException if current object of <code>FlowPathElementsContainer.Indexer</code> is
		 * 			already outside of the path before its beginning. <code>hasPrevious(container)</code> method
		 * 			may be called to test if <code>FlowPathElementsContainer.Indexer</code> is allowed to 
		 * 			be decremented or not.
		 */
		public final void moveBackward(FlowPathElementsContainer container) {
			if (_firstElementOfCurrentChunk != _element) {
				_element = _element.previous();
			} else {
				_currentPathChunk--;
				if (_currentPathChunk >= container._firstNonEmptyChunk) {
					_chunk = container._pathChunks[_currentPathChunk + container._pathChunksOffset];
					_firstElementOfCurrentChunk = _chunk.getFirst();
					_lastElementOfCurrentChunk = _chunk.getLast();
					_element = _lastElementOfCurrentChunk;
				} else {
					// This mirrors moveForward: one step before the start is allowed and leaves no
					// element, and any further step backward throws.
					if (_currentPathChunk == container._firstNonEmptyChunk - 1) {
						_chunk = null;
						_firstElementOfCurrentChunk = null;
						_lastElementOfCurrentChunk = null;
						_element = null;
					} else {
						throw new IllegalStateException("Trying to move backward from the place outside of the path which does not allow such movement.");
					}
				}
			}
			
			_index--;
		}
		
		/**
		 * Returns <code>IPathElement</code> object, to which this <code>FlowPathElementsContainer.Indexer</code>
		 * object references
		 * @return <code>IPathElement</code> object, to which this <code>FlowPathElementsContainer.Indexer</code> object references
		 */
		public final IPathElement getReferenced() {
			// Throws NullPointerException when the indexer is outside the path, so isInsideThePath
			// should be checked first.
			return _element.getElement();
		}

		/**
		 * Returns <code>true</code> if this <code>FlowPathElementsContainer.Indexer</code> object references an element inside the path,
		 * otherwise <code>false</code>
		 * @return <code>true</code> if this <code>FlowPathElementsContainer.Indexer</code> object references an element inside the path,
		 * otherwise <code>false</code>
		 */
		public final boolean isInsideThePath() {
			return _element != null;
		}
		
		@Override
		public boolean equals(Object other) {
			if (other == null || other.getClass() != getClass()) {
				return false;
			}
			
			// Two indexers are equal when they point to the same node, whatever their index. All
			// positions outside the path compare equal, because their node is null.
			return ((Indexer)other)._element == _element;
		}
		
		@Override
		public int hashCode() {
			return _element == null ? 0 : _element.hashCode();
		}

		private void updateCurrentChunk(IPathChunk newChunk) {
			if (newChunk == null || newChunk.size() <= 0) {
				_chunk = null;
				_firstElementOfCurrentChunk = null;
				_lastElementOfCurrentChunk = null;
			} else {
				_chunk = newChunk;
				_firstElementOfCurrentChunk = _chunk.getFirst();
				_lastElementOfCurrentChunk = _chunk.getLast();
			}
		}
	}
	
	private static class FlowPathElement {
		private final IPathElement _element;
		private FlowPathElement _previous;
		private FlowPathElement _next;
		
		public FlowPathElement(IPathElement element, FlowPathElement previous, FlowPathElement next) {
			_element = element;
			_previous = previous;
			if (_previous != null) {
				// Linking both neighbours here keeps the list consistent in both directions
				// without extra steps at the call site.
				_previous._next = this;
			}
			_next = next;
			if (_next != null) {
				_next._previous = this;
			}
		}
		
		public final IPathElement getElement() {
			return _element;
		}
		
		public final FlowPathElement next() {
			return _next;
		}
		
		public final FlowPathElement previous() {
			return _previous;
		}
	}
	
	public interface IPathChunk {
		// structure control
		public int size();
		public FlowPathElement get(int index);
		
		public FlowPathElement getFirst();
		public FlowPathElement getLast();

		public void addLast(IPathElement element);
		
		public boolean hasNext(FlowPathElement element);
		public boolean hasPrevious(FlowPathElement element);
	}

	private abstract static class PathChunk implements IPathChunk {

		/** The first element of path. */
		protected FlowPathElement _first = null;
		/** The last element of path. */
		protected FlowPathElement _last = null;
		
		protected int _size = 0;
		
		@Override
		public final int size() {
			return _size;
		}
		
		@Override
		public final FlowPathElement getFirst() {
			return _first;
		}
		
		@Override
		public final FlowPathElement getLast() {
			return _last;
		}
		
		@Override
		public final boolean hasNext(FlowPathElement element) {
			return element != _last;
		}
		
		@Override
		public final boolean hasPrevious(FlowPathElement element) {
			return element != _first;
		}
		
		@Override
		public FlowPathElement get(int index) {
			if (index >= _size || index < 0) {
				throw new IndexOutOfBoundsException("Index is " + index + ", should be between 0 and " + (_size - 1));
			}
			
			FlowPathElement result = _first;
			for (int i = 0; i < index; i++) {
				result = result.next();
			}
			
			return result;
		}
	}
}

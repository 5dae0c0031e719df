/*
 * A predicate over model members, with a constant that rejects every member.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMember;

public interface IModelMemberMatcher {

   boolean match( IModelMember modelMember );

   public static final IModelMemberMatcher FALSE_MATCHER = new IModelMemberMatcher() {

      // Rejects any member, null included, without reading it.
      public boolean match( IModelMember modelMember ) {
         return false;
      }
   };

}

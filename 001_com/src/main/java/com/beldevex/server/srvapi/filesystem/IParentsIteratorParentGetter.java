/*
 * Declares a pluggable step that maps a node id to its parent, wrapped in Parent. It includes one
 * getter that reads the supertask id from the workflow table.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.utils.ApiStack;

public interface IParentsIteratorParentGetter {

    public static class Parent {

        public Long value;

        public Parent(Long value) {
            this.value = value;
        }

    }

    public Parent getParent(long node);

    public static class SuperTaskGetter implements IParentsIteratorParentGetter {

        /**
         * Resolved from ApiStack once, when the getter is constructed.
         */
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);

        @Override
        public Parent getParent(long node) {
            Object[] res = gen.queryTableFields(node, TFileWorkflow.class.getName(), FTFile.f_supertask_id.getName());
            // A null result gives a null Parent, while a row with no supertask id gives a Parent
            // holding null.
            if (null == res) {
                return null;
            }
            return new Parent((Long) res[0]);
        }

    }

}

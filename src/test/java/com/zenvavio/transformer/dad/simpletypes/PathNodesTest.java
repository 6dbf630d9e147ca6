/*
 * Reaches a non-public BaseContent constructor and the private addBaseContentToMvList through
 * reflection. It passes a base content over a stub node, a new extension and a list of three stub
 * nodes, and expects false with the list left unchanged.
 */
package com.zenvavio.transformer.dad.simpletypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zenvavio.transformer.dad.BaseContent;
import com.zenvavio.transformer.dad.ComplexTypeXsdExtension;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PathNodesTest {

    /** Base content from the same file, but the node before the last is no choice model. */
    @Test
    void baseContentNotAddedKeepsTheMappingNodes() throws Exception {
        // The constructor is not accessible from this package, so setAccessible is needed before
        // newInstance.
        Constructor<BaseContent> bcConstructor = BaseContent.class.getDeclaredConstructor(DadNode.class);
        bcConstructor.setAccessible(true);
        BaseContent bc = bcConstructor.newInstance(new DadNodeStub());
        Method add = PathNodes.class.getDeclaredMethod("addBaseContentToMvList",
                BaseContent.class, ComplexTypeXsdExtension.class, List.class);
        add.setAccessible(true);
        // All three entries are stub nodes, so the node before the last is not a choice model. The
        // list is mutable, so the method could have changed it.
        List<DadNode> nodeList = new ArrayList<>(List.of(new DadNodeStub(), new DadNodeStub(), new DadNodeStub()));
        // A copy taken before the call is the reference for checking that the list was left alone.
        List<DadNode> before = new ArrayList<>(nodeList);

        // invoke returns the boxed Boolean result as an Object, hence the cast.
        assertFalse((Boolean) add.invoke(new PathNodes(), bc, new ComplexTypeXsdExtension(), nodeList));
        assertEquals(before, nodeList);
    }
}

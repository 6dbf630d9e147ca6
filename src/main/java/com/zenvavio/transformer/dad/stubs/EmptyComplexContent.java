/*
 * Complex content with no children. Every child lookup returns null or -1 and the child count is
 * zero, but the compositor is kept, so sequence, choice, all and attributes content stay
 * distinguishable. The private constructor means the four static instances are the only ones, and
 * getInstance picks one by the compositor's int value.
 */
package com.zenvavio.transformer.dad.stubs;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.VirtualComplexContentAdapter;
import com.zenvavio.transformer.dad.simpletypes.Compositor;

public class EmptyComplexContent extends VirtualComplexContentAdapter {
    private Compositor _compositor;

    private EmptyComplexContent(Compositor compo) {
        _compositor = compo;
    }

    public DadNode dgetChild(int index) { return null; }
    public int dgetChildCount() { return 0; }
    public DadNode dgetChildOfName(String name) { return null; }
    public Compositor dgetCompositor() { return _compositor; }
    /**
     * -1 means not found, and with no children no object can be found.
     */
    public int dgetIndexOfChild(Object aChild) { return -1; }
    public int rgetChildIndexForName(String name) { return -1; }


    // one shared empty instance per compositor kind, selected by the compositor's int value
    public static EmptyComplexContent getInstance(Compositor compo) {
        // Any compositor whose int value matches none of the four cases is rejected with an
        // IllegalArgumentException carrying the compositor's string form.
        switch (compo.asInt()) {
		    case Compositor.SEQUENCE : return SEQUENCE;
		    case Compositor.CHOICE : return CHOICE;
		    case Compositor.ALL : return ALL;
		    case Compositor.ATTRIBUTES : return ATTRIBUTES;
		    default: throw new IllegalArgumentException("" + compo);
        }
    }
    /**
     * Each instance pairs its field with the matching compositor constant, so getInstance returns
     * content whose dgetCompositor reports the same kind it was asked for.
     */
    private static final EmptyComplexContent SEQUENCE   = new EmptyComplexContent(Compositor.SEQUENCE_COMPOSITOR);
    private static final EmptyComplexContent CHOICE     = new EmptyComplexContent(Compositor.CHOICE_COMPOSITOR);
    private static final EmptyComplexContent ALL        = new EmptyComplexContent(Compositor.ALL_COMPOSITOR);
    private static final EmptyComplexContent ATTRIBUTES = new EmptyComplexContent(Compositor.ATTRIBUTES_COMPOSITOR);


}

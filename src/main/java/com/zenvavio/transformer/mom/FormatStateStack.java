/*
 * Stack of format states held in the tree's FormatContext, with static helpers that reach it
 * through any EmulatesMomNode. The top is the first element. Peek and pop return null when no
 * format is active, but push throws IllegalStateException.
 */
package com.zenvavio.transformer.mom;

import java.util.ArrayDeque;
import java.util.Optional;

public class FormatStateStack extends ArrayDeque<IFormatState>{

    public static FormatStateStack getStack(EmulatesMomNode emu){
        if (emu.getFormatContext() != null){
            return emu.getFormatContext()._states;
        }
        return null;
    }

    public static IFormatState peekState(EmulatesMomNode emu){
        FormatStateStack stack = getStack(emu);
        return (stack==null?null:stack.peekFirst());
    }

    public static void pushState(EmulatesMomNode emu, IFormatState state){
        Optional.ofNullable(getStack(emu))
                .orElseThrow(() -> new IllegalStateException("Cannot push state in FormatContext. No FormatContext in node"))
                .addFirst(state);
    }

    public static IFormatState popState(EmulatesMomNode emu){
        FormatStateStack stack = getStack(emu);
        // removeFirst throws NoSuchElementException on an empty stack, even though a missing
        // context gives null.
        return (stack==null?null:stack.removeFirst());
    }
}

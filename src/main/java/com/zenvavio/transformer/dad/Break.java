/*
 * A repeat-interrupting action whose throwable is a BreakException carrying the given tag. It adds
 * no XML fields of its own: its descriptor set is the inherited InterruptRepeatAction descriptors
 * plus an empty local list. Construction defers to the superclass and then finishes the local
 * descriptors, which at present hold nothing.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.BreakException;
import com.zenvavio.transformer.mom.RepeatException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Break extends InterruptRepeatAction
{
// ---- start of Action implementation ------------------------------------------------------------------

    public void init()
    {
        super.init();
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // Runs after the superclass has finished its own fields, so only the descriptors local to
        // Break, found through the stored offset, are processed here.
        ConfigObject.endConstruction(BreakDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), BreakDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

//--------------------------------------------------------------------------------------------------

    private static class BreakDescriptorsHolder
    {
        /**
         * The holder class is initialized on its first use, so the container is built only when
         * Break descriptors are first needed; the parent descriptors are fetched at that moment.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(Break.class, InterruptRepeatAction.getInterruptRepeatActionDescriptors(), makeBreakDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeBreakDescriptors()
    {
        // An empty list means Break defines no XML fields beyond those it inherits.
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        return l;
    }

//----------------------------------------------------------------------------------------------------

    protected static OrderedXMLFieldDescriptors getBreakDescriptors()
    {
        return BreakDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getBreakDescriptors();
    }
    
    public String getDisplayName()
    {
        return "Break";
    }

    protected RepeatException createThrowable(String tag)
    {
        // The tag is passed to the exception as given.
        return new BreakException(tag);
    }

}

/*
 * Reads an input stream into byte records, as the parent source does, but hands each record's
 * bytes to a service operation as a MomNodeBasket. The parent source obtains its buffer from
 * makeOutputBuffer; the buffer here builds MyRecord from the collected bytes. When the content is
 * requested, MyRecord picks a header, trailer or data operation from the client SATServiceOperator
 * using the record's source state. It then asks that operation's MessageBasketService performer
 * for an input basket and fills it with the bytes.
 */
package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.tbeans.serviceperformers.MessageBasketService;

/**
 * A subclass of InputStreamSATSource that supports BASKET flavour (where the data service operation
 * is a single-input/single-output data service operation).
 */
public class InputStreamSATBasketSource extends InputStreamSATSource
{

    /**
     * Create a SATSource which reads an InputStream and produces SATRecords with
     * a basket flavor.
     */
    public InputStreamSATBasketSource()
    {
        // BASKET is the only flavor, so setClient accepts just a client that supports BASKET.
        super(new SATFlavor[]{SATFlavor.BASKET});
    }

    @Override
    protected OutputBuffer makeOutputBuffer()
    {
        // Only the record type changes; reset, write, separator handling and length come from
        // MyOutputBuffer.
        return new InputSATBasketOutputBuffer();
    }

    protected class InputSATBasketOutputBuffer extends MyOutputBuffer
    {
        private InputSATBasketOutputBuffer()
        {
            super();
        }

        @Override
        protected SATRecord makeRecordFromBuffer(SATSourceState state)
        {
            return new MyRecord(_buffer.toByteArray(), state);
        }
    }

    /**
     * A Default SATRecord for this class - which has a basket flavor and
     * returns a MomNodeBasket holding the byte array.
     */
    private class MyRecord extends SourceRecord
    {
        private MyRecord(byte[] content, SATSourceState state)
        {
            super(content, state);
        }

        @Override
        public Object getContent(SATFlavor satFlavor) throws IllegalArgumentException
        {
            if (satFlavor.equals(SATFlavor.BASKET))
            {
                SATOperator client = getClient();
                if (!(client instanceof SATServiceOperator))
                {
                    throw new IllegalArgumentException("InputStreamSATBasketSource can only accept a SATServiceOperator as it's client");
                }

                SATServiceOperator serviceOp = (SATServiceOperator)client;
                ExposedServiceOperation eso;

                // Header takes priority over trailer: a single record that is both first and last
                // uses the header operation when one is set, and the trailer only when no header
                // exists. With neither set, the data operation is used.
                if (getSourceState().isFirstMessage() && serviceOp.getHeaderServiceOperation() != null)
                {
                    eso = serviceOp.getHeaderServiceOperation();
                }
                else if (getSourceState().isLastMessage() && serviceOp.getTrailerServiceOperation() != null)
                {
                    eso = serviceOp.getTrailerServiceOperation();
                }
                else
                {
                    eso = serviceOp.getDataServiceOperation();
                }

                Object o = eso.dgetPerformer();

                if (!(o instanceof MessageBasketService))
                {
                    throw new IllegalArgumentException("The data service operation is not a MessageBasketService and has not been correctly set up ");
                }

                MessageBasketService mbs = (MessageBasketService)o;
                MomNodeBasket mnb = mbs.makeInputBasket();

                try
                {
                    // A single input definition receives the whole byte array at index 0; with no
                    // definitions the empty basket is returned, and with two or more an exception
                    // is thrown.
                    if (mnb.getDefinitionCount() == 1)
                    {
                        mbs.putNode(mnb, (byte[])_content, 0);
                    }
                    else if (mnb.getDefinitionCount() > 1)
                    {
                        throw new IllegalArgumentException("InputStreamSATBasketSource can only handle operations that 0 or 1 inputs");
                    }
                    return mnb;
                }
                catch (ParseException e)
                {
                    // Only the message of the ParseException is kept; its cause is not attached.
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            else
            {
                throw new IllegalArgumentException("InputStreamSATBasketSource should only be called with a basket flavor");
            }
        }
    }
}

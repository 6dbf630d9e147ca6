/*
 * Reads separated text records like its parent but offers them only in BASKET flavor, turning each
 * record's text into a MomNodeBasket when its content is asked for. The output buffer subclass
 * reuses the parent's character buffering and only changes which record type is built. That record
 * inspects the client operator and its own first/last state to choose which service operation's
 * basket to fill.
 */
package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.tbeans.serviceperformers.MessageBasketService;

public class ReaderSATBasketSource
		extends
			ReaderSATSource
	{
		public ReaderSATBasketSource()
			{
				// Only BASKET is declared, so the parent's TEXT flavor is not offered and the
				// client must accept BASKET.
				super(new SATFlavor[] { SATFlavor.BASKET });
			}

		@Override
		protected StatefulSATSource.OutputBuffer makeOutputBuffer()
			{
				return new SATBasketOutputBuffer();
			}

		private class SATBasketOutputBuffer
				extends
					ReaderSATSource.MyOutputBuffer
			{
				@Override
				protected SATRecord makeRecordFromBuffer(
					SATSourceState state)
					{
						// toString copies the buffer text here, so the record keeps its content
						// after the buffer is reset for the next record.
						return new ReaderSATBasketSource.MyRecord(_buffer
							.toString(), state);
					}

			}

		private class MyRecord
				extends
					StatefulSATSource.SourceRecord
			{
				private MyRecord(String content, SATSourceState state)
					{
						super(content, state);
					}

				@Override
				public Object getContent(SATFlavor satFlavor)
						throws IllegalArgumentException
					{
						if (satFlavor.equals(SATFlavor.BASKET))
							{
								SATOperator client = ReaderSATBasketSource.this.getClient();
								if (!(client instanceof SATServiceOperator))
									{
										throw new IllegalArgumentException(
											"ReaderSATBasket can only accept a SATServiceOperator as it's client");
									}

								SATServiceOperator serviceOp = (SATServiceOperator)client;

								ExposedServiceOperation eso;

								// The header operation wins for the first record and the trailer
								// for the last, each only when one is configured; a one-record
								// stream is both first and last, so it goes to the header
								// operation if there is one.
								if (getSourceState().isFirstMessage()
										&& ((serviceOp
											.getHeaderServiceOperation()) != null))
									{
										eso = serviceOp
											.getHeaderServiceOperation();
									}
								else if (getSourceState().isLastMessage()
										&& ((serviceOp
											.getTrailerServiceOperation()) != null))
									{
										eso = serviceOp
											.getTrailerServiceOperation();
									}
								else
									{
										eso = serviceOp
											.getDataServiceOperation();
									}

								Object o = eso.dgetPerformer();

								if (!(o instanceof MessageBasketService))
									{
										throw new IllegalArgumentException(
											"The data service operation is not a MessageBasketService and has not been correctly set up ");
									}

								MessageBasketService mbs = (MessageBasketService)o;

								MomNodeBasket mnb = mbs.makeInputBasket();

								try
									{
										// A basket with one input definition gets the record text
										// at index 0; a basket with no definitions is returned
										// empty, without the text.
										if (mnb.getDefinitionCount() == 1)
											{
												mbs.putNode(mnb,
													(String)_content, 0);
											}
										else if (mnb.getDefinitionCount() > 1)
											{
												throw new IllegalArgumentException(
													"ReaderSATBasketSource can only handle operations that 0 or 1 inputs");
											}
										return mnb;
									}
								catch (ParseException e)
									{
										// The ParseException is not passed on as the cause, only
										// its message.
										throw new IllegalArgumentException(e
											.getMessage());
									}

							}
						// Reached for any flavor other than BASKET.
						throw new IllegalArgumentException(
							"ReaderSATBasketSource should only be called with a basket flavor");
					}
			}
	}

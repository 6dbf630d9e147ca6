/*
 * Writes each incoming record as text to a single file opened in the constructor, after picking a
 * flavor it shares with the record. MOM nodes are written in formatted serialization, baskets as
 * their nodes joined by the separator, bytes decoded and text unchanged; the separator follows
 * each record except one flagged as last. After writing, the record is forwarded to an optional
 * result handler, and the file is closed once a last-message record has been processed.
 */
package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class SATFileWriter implements SATOperator
	{
		/**
		 * Optional downstream operator that receives each record after it has been written.
		 */
		private SATOperator _resultHandler;
		private PrintWriter _outputWriter; 
		/**
		 * May be null, in which case no separator is written anywhere.
		 */
		private String _sep;
		private ArrayList<SATFlavor> _supportedFlavors;
		
		/**
		 * Constructor from file object supplied
		 * @param outputFile
		 */
		public SATFileWriter(File outputFile,String seperator) throws SATException
			{
				if (outputFile == null)
					{
						// Constructor failures are thrown as SATResultException; an IOException
						// from opening the file is kept as the cause.
						throw new SATResultException("SATFileWriter not given an outputFile");
					}
				_sep = seperator;
				_supportedFlavors = new ArrayList<>();
				_supportedFlavors.add(SATFlavor.TEXT);
				_supportedFlavors.add(SATFlavor.BYTES);
				_supportedFlavors.add(SATFlavor.MOM);
				_supportedFlavors.add(SATFlavor.BASKET);
				try
					{
						// FileWriter replaces any existing content of the file.
						_outputWriter = new PrintWriter(new FileWriter(outputFile));
					}
				catch (IOException e)
					{
						throw new SATResultException("Unable to write to the output file supplied. Error was " + e.getMessage(),e);
					}
			}
		
		//-- Implementing SATOperator interface -------------------------------------------------------
		
		/**
		 * processes the SATRecord supplied by looking at the flavor and assigning the correctg process method 
		 */
		
		public void process(SATRecord record) throws SATOperationException,
				SATResultException
			{
				if(record == null)
					{
						throw new SATOperationException("Unable to process this record for: Record was null");
					}
				SATFlavor[] recordFlavs = record.getSupportedFlavors();
				SATFlavor[] favFlavs = _supportedFlavors.toArray(new SATFlavor[_supportedFlavors.size()]);
				
				
				// The record's flavor order decides: for a record offering BASKET then TEXT,
				// BASKET is used. A null result means no shared flavor.
				SATFlavor commonFlav = SATFlavor.firstMatchedSATFlavor(recordFlavs, favFlavs);
				
				if( commonFlav== null)
					{
						throw new SATResultException("Invalid SATFlavor used for SATFileWriter");
					}
				Object obj = record.getContent(commonFlav);
				String output ="";
				if(commonFlav == SATFlavor.MOM)
					{
						MomNode mn = (MomNode)obj;
						output = processRecord(mn);
					}
				else if (commonFlav == SATFlavor.TEXT)
					{
						String text = (String)obj;
						output = processRecord(text);
					}
				else if (commonFlav == SATFlavor.BASKET)
					{
						MomNodeBasket outBasket= (MomNodeBasket)obj;
						output = processRecord(outBasket);
					}
				else if (commonFlav == SATFlavor.BYTES)
					{
						byte[] bytes = (byte[]) obj;
						output = processRecord(bytes);
					}
				SATSourceState sourceState = record.getSourceState();
				boolean isTrailerMsg = sourceState.isLastMessage(); 
				// Writing comes before forwarding, so a SATResultException from writeOutput stops
				// the record from reaching the result handler.
				writeOutput(output,isTrailerMsg);
				if (_resultHandler != null)
					{
						_resultHandler.process (record);
					}
				// Closing comes after forwarding, so the last record reaches the result handler
				// while the file is still open.
				if(isTrailerMsg)
					{
						// close the file 
						_outputWriter.close();
					}
				
			}
		public void close()
			{
				_outputWriter.close();
			}

		public void setResultHandler(SATOperator handler)
			{
				_resultHandler = handler;				
			}

		public SATFlavor[] getSupportedFlavors()
			{
				return _supportedFlavors.toArray(new SATFlavor[_supportedFlavors.size()]);
			}
		
		//-- End of SATOperator interface methods -----------------------------------------------------------
		
		private void writeOutput(String output, boolean isTrailerMsg) throws SATResultException
			{
				if (_outputWriter == null)
					{
						throw new SATResultException("Problem with the output writer - unable to write to the file");
					}
				if(output!=null)
					{
						_outputWriter.print(output);
						// only add the seperator if we are not processing a trailer message as this will always be the end of the file
						// if the seperator was added you would have an unexpected blank line on the end of file
						if(!isTrailerMsg && _sep != null)
							{
								_outputWriter.print(_sep);
							}
					}
				else
					{
						// Null output comes from a null MOM node, basket or byte array, or null
						// TEXT content, and it fails the record.
						throw new SATResultException("No output to print");
					}
			}
		private String processRecord(MomNodeBasket outputBasket) throws SATResultException
			{
				if (outputBasket == null)
					{
						return null;
					}
				StringBuilder s = new StringBuilder();				
				try
					{
						for(int i = 0; i< outputBasket.getDefinitionCount();i++)
							{
								// Repeats are separated but the last repeat gets no separator:
								// with 3 repeats numRepeats becomes 2, so separators follow j=0
								// and j=1 only.
								if(outputBasket.isNodeRepeating(i))
									{
										int numRepeats = outputBasket.getNumberOfRepeats(i);
										numRepeats --;
										for(int j = 0; j < outputBasket.getNumberOfRepeats(i); j++)
											{
												MomNode mn1 = outputBasket.getRepeatingNode(i, j);
												if(mn1!=null)
													{
														s.append(mn1.format());
														if(j < numRepeats && _sep != null)
															{
																s.append(_sep);
															}
													}
											}
									}
								else
									{
										MomNode mn1 = outputBasket.getNode(i);
										if(mn1!=null)
											{
												s.append(mn1.format());
												// Unlike repeats, every non-null non-repeating node
												// is followed by the separator, including the
												// basket's final node.
												if(_sep!= null)
													{
														s.append(_sep);
													}
											}
									}
							}
					  }
				catch (WriteMessageContentException e)
					{
					 throw new SATResultException("Error formatting MomNodeBasket. Error was " + e.getMessage(),e);
					}
				return s.toString();
			}

		private String processRecord(String text)
			{
				return text;
			}
		private String processRecord(byte[] bytes)
			{
				if(bytes ==null)
					{
						return null;
					}
				// Decoded with the platform's default charset.
				return new String(bytes);
			}

		private String processRecord(MomNode mn) throws SATResultException
			{
				try
					{
						if(mn == null)
							{
								return null;
							}		
						// MOM records use formatted serialization, whereas basket nodes are
						// written with the no-argument format().
						return mn.format(MomNode.SERIALIZE_FORMATTED);
					}
				catch (WriteMessageContentException e)
					{
						throw new SATResultException("Unable to serialize MomNode for output. Error was " + e.getMessage(),e);
					}
			}
	}

package com.zenvavio.transformer.sat;

/**
 * This class represents flavors in which the contents of a SATRecord are
 * available. As a SATRecord may potentially store its contents in a different
 * form, a SATSource must declare which forms of data it can provide interms of
 * SATRecords (in SATRecord.getSupportedFlavors()). They also indicate what form
 * a SATOperator requires data in. SAT source and operator that match up can just
 * pass the SATRecord to the operator;
 * 
 */
public class SATFlavor
	{
		
		public static final SATFlavor TEXT   = new SATFlavor("TEXT");
		
		public static final SATFlavor BYTES  = new SATFlavor("BYTES");
		
		public static final SATFlavor MOM    = new SATFlavor("MOM");
		
		public static final SATFlavor BASKET = new SATFlavor("BASKET");
			
		private String _name;
		
		private SATFlavor(String name)
			{
				_name = name;
			}
		/**
		 * checks that the SATRecord has a flavor in common with the SATOperator (can be null)
		 * 
		 * @param recordFlavors
		 * @param operationFlavors
		 * @return true if there is a flavor in common
		 */
		public static boolean oneFlavorInCommon( SATFlavor[] recordFlavors,
			SATFlavor[] operationFlavors)
			{
				// Null input yields false here, while the other helpers throw on null.
				if (recordFlavors == null || operationFlavors == null)
					{
						return false;
					}
				boolean flavorsMatch = false;
				for (SATFlavor recordFlavor : recordFlavors)
					{
						for (SATFlavor opFlavor : operationFlavors)
							{
								// The loops keep going after a match; the result is the same, just
								// slower.
								if (recordFlavor.equals(opFlavor))
									{
										flavorsMatch = true;
									}
							}
					}
				return flavorsMatch;
			}
		/**
		 * checks that the given flavor is contained in the array
		 * each respective argument cannot be null
		 * @param flav
		 * @param flavArray
		 * @return true if there is this flavor in the array
		 */
		public static boolean satFlavorInSet(SATFlavor flav, SATFlavor[] flavArray)
			{
				boolean flavorsMatch = false;
				
						for (SATFlavor check : flavArray)
							{
								if (flav.equals(check))
									{
										flavorsMatch = true;
									}
							}
				return flavorsMatch;
			}

		/**
		 * checks on the first SATFlavor found in common in the order of the
		 * record flavors
		 * each parameter cannot be null
		 * @param recordFlavors
		 * @param operationFlavors
		 * @return the first matching SAT Flavor found in common
		 */
		public static SATFlavor firstMatchedSATFlavor( SATFlavor[] recordFlavors,
			SATFlavor[] operationFlavors)
			{
				for (SATFlavor recFlavor : recordFlavors)
					{
						for (SATFlavor opFlavor : operationFlavors)
							{
								if (recFlavor.equals(opFlavor))
									{
										// This returns the operator's instance. It is the same
										// object as the record's flavor, because flavors are
										// singletons.
										return opFlavor;
									}
							}
					}
				return null;
			}
		
		public String toString()
			{
				return _name;
			}

	}

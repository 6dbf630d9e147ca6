/*
 * Supplies a list of definition properties and, through overloads chosen by argument type, the
 * region assembler used for dad node, test and file regions.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import java.util.List;

public interface AssemblerProvider
{
	public List<? extends DadNodeRegion.DefinitionProperties> getDefinitionProperties();

	public RegionAssembler<DadNodeRegion> getAssembler(DadNodeRegion dadNodeRegion);

	public RegionAssembler<TestRegion> getAssembler(TestRegion testRegion);

	public RegionAssembler<FileRegion> getAssembler(FileRegion fileRegion);
}

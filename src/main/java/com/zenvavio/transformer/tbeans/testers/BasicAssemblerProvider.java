/*
 * Supplies region assemblers and definition properties for one side of a TraceTester: the input
 * side when the flag is true, the output side otherwise. Test regions and definition properties
 * both depend on the DadNode returned by getOnlyInputDadNode or getOnlyOutputDadNode. When that
 * node is null, they fall back to results without a node.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.DadNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.RegionAssembler;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>Provides the region assemblers for the 'File' and 'Test' views of either the input
 * messages or the output messages of a tester.</p>
 *
 */
class BasicAssemblerProvider implements AssemblerProvider
{
private TraceTester _tester;
private final boolean _inputFile;  // If not inputFile, then outputFile.

BasicAssemblerProvider(TraceTester tester, boolean inputFile)
{
_tester = tester;
_inputFile = inputFile;
}

public RegionAssembler<FileRegion> getAssembler(FileRegion region){ return FileRegion.makeAssembler(_tester, _inputFile); }
/**
 * The region argument only selects this overload. A null DadNode gives AssemblerWithoutDadNode on
 * either side.
 */
public RegionAssembler<TestRegion> getAssembler(TestRegion region)
{
if(_inputFile) {
DadNode dn = _tester.getOnlyInputDadNode();

if(dn != null) return new TestRegion.InputAssembler(dn);
return new TestRegion.AssemblerWithoutDadNode();
}

DadNode dn = _tester.getOnlyOutputDadNode();

if(dn != null) return new TestRegion.OutputAssembler(dn);
return new TestRegion.AssemblerWithoutDadNode();
}

public RegionAssembler<DadNodeRegion> getAssembler(DadNodeRegion region) { return new DadNodeRegion.Assembler( null , false ); }
/**
 * Returns an empty list when no DadNode is found, otherwise a fixed-size list holding one element.
 */
public List<? extends DadNodeRegion.DefinitionProperties> getDefinitionProperties()
{
DadNode dn;
dn = _inputFile ? _tester.getOnlyInputDadNode() : _tester.getOnlyOutputDadNode();
if ( dn == null )
return Collections.emptyList();
return Arrays.asList( new DadNodeRegion.PropertiesForDadNode( dn ));
}
}

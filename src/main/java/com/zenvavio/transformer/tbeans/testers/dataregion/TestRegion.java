package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.tbeans.testers.DataSplitter;
import com.zenvavio.transformer.util.ByteArrayUtils;

import java.util.Arrays;
import java.util.List;

/**
 *
 * TestRegion maps a blob of data in a test expectation file. It first step in splitting valid data (DadNodeRegion)
 * from any exception report (detritus)
 *
 * A TestRegion should always have all DadNodeRegion children created. This will be achieved either as a split of the
 * input data, or through creating skeleton blob-less children.
 */
public class TestRegion extends HierarchicalRegion<DadNodeRegion>
{
    /**
     * Set by setExceptionReport and by the assemblers' split; read after split() so it reflects
     * the current data.
     */
    boolean _hasCaughtExceptionReport;

    /**
     * Set or reset an exception report
     */
    public void setExceptionReport(Object exceptionReport)
    {
        // Null is allowed and still marks the region as holding an exception report, with null as
        // its non-content data.
        if (exceptionReport != null && !ByteArrayUtils.startsWithMagicString(exceptionReport, CAUGHT_EXCEPTION_STRING))
        {
            throw new IllegalArgumentException("ExceptionReport must begin with " + CAUGHT_EXCEPTION_STRING);
        }
        _hasCaughtExceptionReport = true;
        // An exception report replaces all DadNodeRegion children; content and report never
        // coexist.
        clearChildren();
        addNonContentRegion(exceptionReport);
    }

    /**
     * Set or reset the Exception Report by specifying each of the underlying report lines
     */
    public void setExceptionReportLines(String... reportLines)
    {
        // Prefixes the magic header line so the combined report passes the check in
        // setExceptionReport.
        String[] s = new String[reportLines.length + 1];
        s[0] = CAUGHT_EXCEPTION_STRING;
        System.arraycopy(reportLines, 0, s, 1, reportLines.length);
        setExceptionReport(SerializationUtils.combineReport(s));
    }

    /**
     * Get any Exception Report, splitting the data first
     * @return the Exception
     */
    public Object getExceptionReport()
    {
        split();
        return _hasCaughtExceptionReport ? getNonContentData() : null;
    }

    /**
     * Does this region have an exception Report (splits the data first)
     * @return true if there is an exception Report
     */
    public boolean hasExceptionReport()
    {
        split();
        return _hasCaughtExceptionReport;
    }


    @Override
    protected DadNodeRegion makeChild()
    {
        return new DadNodeRegion();
    }

    @Override
    public DadNodeRegion appendNewChild()
    {
        DadNodeRegion dnr = super.appendNewChild();
        List<? extends DadNodeRegion.DefinitionProperties> props = getFileRegion().getAssemblerProvider().getDefinitionProperties();
        // Children beyond the number of definition properties get no match; _children.size() - 1
        // is the new child's index, e.g. the third child matches props.get(2).
        if (_children.size() <= props.size())
        {
            dnr.match(props.get(_children.size() - 1));
        }
        return dnr;
    }


    /**
     * Create a skeleton DadNodeRegions as required by this TestRegion (with what the assembler (via assemblerprovider)
     * indicates there should be.
     */
    public void createSkeletonDadNodeRegions()
    {
        // Only AssemblerWithDadNodes knows the expected children; any other assembler is a state
        // error.
        RegionAssembler<TestRegion> assembler = getFileRegion().getAssemblerProvider().getAssembler(this);
        if (assembler instanceof AssemblerWithDadNodes)
        {
            ((AssemblerWithDadNodes)assembler).createSkeletonDadNodeRegions(this);
        }
        else
        {
            throw new IllegalStateException("Wrong kind of asembler in use " + assembler);
        }
    }

    public static class AssemblerWithoutDadNode extends HierarchicalAssembler<TestRegion>
    {
        public AssemblerWithoutDadNode()
        {
            super(null);
        }

        @Override
        protected Object splitOffHierarchicalContent(TestRegion region)
        {
            // all data is non-content; it is an exception report if it starts with "Exception Report:"
            Object data = region.getData();
            // Exception-report detection happens here because this assembler has no content
            // children to split into.
            region._hasCaughtExceptionReport = ByteArrayUtils.startsWithMagicString(data, CAUGHT_EXCEPTION_STRING);
            region.addNonContentRegion(region.getData());
            return null;
        }
    }

    /**
     * Standard Implementation of RegionAssembler which has some DefinitionProperties
     */
    public static abstract class AssemblerWithDadNodes extends HierarchicalAssembler<TestRegion>
    {
        private final List<DadNodeRegion.DefinitionProperties> _dnrProperties;

        protected AssemblerWithDadNodes(DadNodeRegion.DefinitionProperties dnrProperties)
        {
            // A single definition needs no splitter, since all data belongs to one child.
            this(null, Arrays.asList(dnrProperties));
        }

        protected AssemblerWithDadNodes(DataSplitter splitter, List<DadNodeRegion.DefinitionProperties> dnrProperties)
        {
            super(splitter);
            _dnrProperties = dnrProperties;
            if (_dnrProperties == null)
            {
                throw new IllegalArgumentException("DadNodeRegion properties must be specified");
            }
            // With several children the data must be divided, so a splitter is required.
            if (_dnrProperties.size() > 1 && splitter == null)
            {
                throw new IllegalArgumentException("Have to have a splitter if more than one region");
            }
        }

        @Override
        public void splitData(TestRegion region)
        {
            super.splitData(region);
            // An exception report has no children, so no missing placeholders are added.
            if (region._hasCaughtExceptionReport)
            {
                // stop here
                return;
            }
            // have to check that there are as many as we want
            int actualRegions = region._children.size();
            int expectedRegions = _dnrProperties.size();

            // Empty data that produced one child when none are expected is turned back into
            // non-content only.
            if (actualRegions == 1 && expectedRegions == 0 && ByteArrayUtils.dataIsEmpty(region.getData()))
            {
                // as a special case, if there are no children expected for a content free report
                // or whatever react gracefully by removing the child
                region.clearChildren();
                region.addNonContentRegion(region.getData());
                return;
            }
            // Pads up to the expected count with children flagged missing, keeping the invariant
            // that every expected DadNodeRegion exists; surplus children are left in place.
            for (int i = actualRegions; i < expectedRegions; i++)
            {
                DadNodeRegion child = region.makeChild();
                region._children.add(child);
                child.attachedToParent(region);
                child.setIsMissing(true);
                child.match(_dnrProperties.get(i));
            }
        }

        public void createSkeletonDadNodeRegions(TestRegion region)
        {
            // Skeletons are only built on an empty region so indexes line up with _dnrProperties.
            if (!region._children.isEmpty())
            {
                throw new IllegalStateException("TestRegion already has DadNodeRegion children");
            }
            for (DadNodeRegion.DefinitionProperties dnrprops : _dnrProperties)
            {
                DadNodeRegion child = region.appendNewChild();
                // appendNewChild may already have matched this child; matching again with the same
                // properties keeps it correct when there are more children than provider
                // properties.
                child.match(dnrprops);
            }
        }
    }


    /**
     * Input Assemblers take no note of exceptions - all data from the file is data which needs to be placed into the DADNode
     */
    public static class InputAssembler extends AssemblerWithDadNodes
    {
        public InputAssembler(DadNode dadNode)
        {
            super(new DadNodeRegion.PropertiesForDadNode(dadNode));
        }

        public InputAssembler(DataSplitter splitter, List<DadNodeRegion.DefinitionProperties> dnrProperties)
        {
            super(splitter, dnrProperties);
        }

        @Override
        protected Object splitOffHierarchicalContent(TestRegion region)
        {
            // the one and only region is hierarchical
            return region.getData();
        }
    }

    public static class OutputAssembler extends AssemblerWithDadNodes
    {
        public OutputAssembler(DadNode dadNode)
        {
            super(new DadNodeRegion.PropertiesForDadNode(dadNode));
        }

        public OutputAssembler(DataSplitter splitter, List<DadNodeRegion.DefinitionProperties> dnrProperties)
        {
            super(splitter, dnrProperties);
        }

        @Override
        protected Object splitOffHierarchicalContent(TestRegion region)
        {
            // things are simple - if it starts with "Exception Report:" it must be an exception report, and
            // only an exception report
            Object data = region.getData();
            // Data starting with the header is treated entirely as report; no content is split
            // off.
            if (ByteArrayUtils.startsWithMagicString(data, CAUGHT_EXCEPTION_STRING))
            {
                region.addNonContentRegion(data);
                region._hasCaughtExceptionReport = true;
                return null;
            }
            region._hasCaughtExceptionReport = false;
            return region.getData();
        }
    }

    public static final String CAUGHT_EXCEPTION_STRING = "Exception Report:";
    public static final byte[] CAUGHT_EXCEPTION_BYTES = CAUGHT_EXCEPTION_STRING.getBytes();
}

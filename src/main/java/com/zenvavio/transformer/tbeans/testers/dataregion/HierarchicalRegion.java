/*
 * Base for regions whose data splits into an ordered list of child regions, plus an optional
 * non-content region that sits in front of them. Public accessors and mutators call split() first,
 * so the assembler's splitData fills the children from the current data before they are read or
 * changed. Mutators then call makeDataStale(). The nested HierarchicalAssembler joins child data
 * in list order with its DataSplitter, and prepends the non-content data.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.tbeans.testers.DataSplitter;
import com.zenvavio.transformer.tbeans.testers.NoSplitsSplitter;
import com.zenvavio.transformer.util.ByteArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class HierarchicalRegion<T extends DataRegion> extends CompositeRegion {
    /**
     * Ordered as split from the data; joinData concatenates them in this same order.
     */
    protected List<T> _children = new ArrayList<T>();
    protected NonContentRegion _nonContentRegion;

    public void addChild(T child) {
        split();

        _children.add(child);
        // The child is told its parent before the data is made stale, so it is already attached
        // when the region is next joined.
        child.attachedToParent(this);
        makeDataStale();
    }

    public void addChildAt(int index, T child) {
        split();

        _children.add(index, child);
        child.attachedToParent(this);
        makeDataStale();
    }

    public T appendNewChild() {
        T child = makeChild();
        addChild(child);
        return child;
    }

    public T appendNewChild(Object data) {
        // The child is attached before its data is set, so setting the data happens with the child
        // already in the tree.
        T child = appendNewChild();
        child.setData(data);
        return child;
    }

    public void removeChildAt(int index) {
        split();

        // List.remove(int) throws for an index out of range, so a bad index fails before
        // makeDataStale() is called.
        T remove = _children.remove(index);
        if (remove != null) {
            remove.removedFromParent();
        }
        makeDataStale();
    }

    public void clearChildren() {
        split();

        // Unlike doClearSubRegions, this keeps the non-content region.
        doClearChildren();
        makeDataStale();
    }

    @Override
    protected void doClearSubRegions() {
        doClearChildren();
        doRemoveNonContentRegion();
    }

    protected void doClearChildren() {
        // Each child is detached before the list is cleared, so no child keeps pointing at this
        // region.
        for (T child : _children) {
            child.removedFromParent();
        }
        _children.clear();
    }

    public T getChildAt(int index) {
        split();

        return _children.get(index);
    }

    public T getLastChild() {
        split();

        if (_children.isEmpty()) {
            return null;
        } else {
            return _children.get(_children.size() - 1);
        }
    }

    public int getChildCount() {
        split();

        return _children.size();
    }

    public Iterable<T> getChildren() {
        split();

        // Read-only view; changes must go through addChild and removeChildAt so that children are
        // attached and the data goes stale.
        return Collections.unmodifiableList(_children);
    }

    @Override
    public List<DataRegion> getSubRegions() {
        split();

        // The non-content region comes first, matching combineHierarchicalContent, which puts
        // non-content data before the joined children. Sized for every child plus that one region.
        List<DataRegion> subRegions = new ArrayList<DataRegion>(_children.size() + 1);
        if (_nonContentRegion != null) {
            subRegions.add(_nonContentRegion);
        }
        subRegions.addAll(_children);
        return subRegions;
    }

    public Object getNonContentData() {
        split();

        return _nonContentRegion == null ? null : _nonContentRegion.getData();
    }

    public NonContentRegion getNonContentRegion() {
        split();

        return _nonContentRegion;
    }

    public void addNonContentRegion(Object nonContentData) {
        // Any existing non-content region is removed first; passing null therefore just removes
        // it.
        removeNonContentRegion();
        if (nonContentData != null) {
            _nonContentRegion = new NonContentRegion();
            _nonContentRegion.attachedToParent(this);
            _nonContentRegion.setData(nonContentData);
            makeDataStale();
        }
    }

    public void addNonContentRegionAsReport(String... reportLines) {
        addNonContentRegion(SerializationUtils.combineReport(reportLines));
    }

    public void removeNonContentRegion() {
        split();

        if (_nonContentRegion != null) {
            doRemoveNonContentRegion();
            makeDataStale();
        }
    }

    protected void doRemoveNonContentRegion() {
        if (_nonContentRegion != null) {
            _nonContentRegion.removedFromParent();
            _nonContentRegion = null;
        }
    }

    protected abstract T makeChild();

    protected abstract static class HierarchicalAssembler<T extends HierarchicalRegion<?>> implements RegionAssembler<T> {
        DataSplitter _dataSplitter;

        HierarchicalAssembler(DataSplitter splitter) {
            _dataSplitter = splitter;
            // A null splitter is replaced so that later split and join calls never have to test
            // for null.
            if (_dataSplitter == null) {
                _dataSplitter = new NoSplitsSplitter("No split criteria have been specified");
            }
        }

        protected DataSplitter getSplitter() {
            return _dataSplitter;
        }

        @Override
        public void splitData(T region) {
            if (region.getData() == null) {
                // if the data is null, then we can't split the contents, so
                // ignore it
                return;
            }
            // Subclasses may strip or set aside part of the data here; a null result means nothing
            // is left to split into children.
            Object contentForHierarchy = splitOffHierarchicalContent(region);
            // If there is no content to process in the hierarchy, skip it
            // cleanly
            if (contentForHierarchy != null) {
                List<?> split;
                if (contentForHierarchy instanceof String) {
                    split = _dataSplitter.splitString((String) contentForHierarchy);
                } else {
                    split = _dataSplitter.splitBytes((byte[]) contentForHierarchy);
                }
                // One child is appended per piece, in the splitter's order; appendNewChild
                // re-enters split(), which is expected to return at once while splitting is
                // already under way.
                for (Object o : split) {
                    region.appendNewChild(o);
                }
            }
        }

        protected abstract Object splitOffHierarchicalContent(T region);

        @Override
        public void joinData(T region) {
            Object hierarchicalContent;
            // With no children the hierarchical content is null, so combineHierarchicalContent
            // returns only the non-content data, or null.
            if (region._children.isEmpty()) {
                hierarchicalContent = null;
            } else if (region.isDecoded() && region.getEncodingBasis() != RegionEncodingBasis.BINARY) {
                List<String> childrensData = new ArrayList<String>();
                for (DataRegion child : region._children) {
                    // Missing children add nothing to the joined data, so the splitter sees no gap
                    // for them.
                    if (!child.isMissing()) {
                        childrensData.add((String) child.getData());
                    }
                }
                hierarchicalContent = _dataSplitter.joinString(childrensData);
            } else {
                List<byte[]> childrensData = new ArrayList<byte[]>();
                for (DataRegion child : region._children) {
                    if (!child.isMissing()) {
                        Object childData = child.getData();
                        if (childData instanceof String) {
                            childrensData.add(region.getFileRegion().encodeFragment((String) childData));
                        } else {
                            childrensData.add((byte[]) childData);
                        }
                    }
                }
                hierarchicalContent = _dataSplitter.joinBytes(childrensData);
            }

            // Writes _data directly instead of using setData.
            region._data = combineHierarchicalContent(region, hierarchicalContent);
        }

        protected Object combineHierarchicalContent(T region, Object hierarchicalContent) {
            Object nonContentData = region.getNonContentData();
            if (nonContentData == null) {
                return hierarchicalContent;
            } else if (hierarchicalContent == null) {
                return nonContentData;
            } else {
                // The type of the child content decides the result. Joined Strings have the
                // non-content data prepended as text, while bytes have String non-content data
                // encoded through the file region before it is concatenated.
                if (hierarchicalContent instanceof String) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(nonContentData).append(hierarchicalContent);
                    return sb.toString();
                } else {
                    if (nonContentData instanceof byte[]) {
                        return ByteArrayUtils.concatenate((byte[]) nonContentData, (byte[]) hierarchicalContent);
                    } else {
                        byte[] nonContentBytes = region.getFileRegion().encodeFragment((String) nonContentData);
                        return ByteArrayUtils.concatenate(nonContentBytes, (byte[]) hierarchicalContent);
                    }
                }
            }
        }
    }
}

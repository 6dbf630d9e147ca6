/*
 * Reads and writes the tag framing for a contiguous tagged group: a mandatory prefix, the tag
 * itself and an optional suffix. setProperties must run before any parse or format, because it
 * caches both strings and walks the group's definition tree to gather every child component's tag
 * into a CodeChecker. parseCode checks that an expected tag comes next, and locateNextTag finds
 * where the current payload ends. When a suffix is set, a candidate code is read up to the suffix
 * and looked up in a list. Without a suffix, a character trie built from the tags decides whether
 * a known tag follows. formatCode writes the same framing.
 */
package com.zenvavio.transformer.tbeans.contiguous;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;
import com.zenvavio.transformer.tbeans.SymbioticValidator;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Support class providing group processing logic for contiguous tagged groups with parameterised
 * code prefix and suffix.
 */
public class TaggedContiguousProcessor
        implements SymbioticGroupProcessor {
    private static final String NAME_TAG_PREFIX = "TagPrefix";
    private static final String NAME_TAG_SUFFIX = "TagSuffix";

    public void validateConfiguration(ConfigObject currentConfig, TBeanConfiguration tBeanConfig) {
        // The prefix is required; the suffix is optional, but if present it must be a string.
        SymbioticValidator.validateMandatoryStringProperty(tBeanConfig, NAME_TAG_PREFIX);
        Object prop = tBeanConfig.getPropertyValue(NAME_TAG_SUFFIX);
        if ((prop != null) && (!(prop instanceof String))) {
            tBeanConfig.setPropertyUnusable(NAME_TAG_SUFFIX, "must be a string");
        }
    }

    public void setProperties(ConfigObject currentConfig, Map properties, TBeanConfiguration tBeanConfig) {
        _tagPrefix = (String) properties.get(NAME_TAG_PREFIX);
        // The char array copies are what indexOf scans for.
        _prefixAsArray = _tagPrefix.toCharArray();
        Object o = properties.get(NAME_TAG_SUFFIX);
        // A missing suffix becomes "", so later checks test its length instead of testing for
        // null.
        _tagSuffix = (o != null) ? (String) o : "";
        _suffixAsArray = _tagSuffix.toCharArray();

        DadNode dn = ComponentDefinition.getDadNode(currentConfig);
        // The set of known codes is built once here and is not refreshed afterwards.
        _checker = getChildTags(dn);
    }


    public boolean parseCode(String code, ReadableMessageContent rmc) throws CharacterCodingException {
        // Reads exactly as many characters as the prefix has; the position has already advanced
        // when a comparison fails.
        String tmp = rmc.readString(_tagPrefix.length());
        if (!_tagPrefix.equals(tmp)) return false;

        tmp = rmc.readString(code.length());
        if (!code.equals(tmp)) return false;

        // With an empty suffix, nothing more is read and the match succeeds after the code.
        if (_tagSuffix.length() > 0) {
            tmp = rmc.readString(_tagSuffix.length());
            return _tagSuffix.equals(tmp);
        } else
            return true;
    }

    public int locateNextTag(ReadableMessageContent rmc) throws CharacterCodingException {
        // Each prefix occurrence is tested for a known code right after it, and the first one that
        // passes gives the result; for example, with prefix ":" and tags {"32"}, ":ab:32x" skips
        // the first ":" and returns the index of the second.
        int idx = rmc.indexOf(_prefixAsArray);
        while (idx != -1) {
            int offset = idx + _tagPrefix.length();
            // The code must begin immediately after the prefix.
            rmc.setPosition(offset);
            if (foundValidCode(rmc)) {
                return idx;
            } else {
                // Moves the content start past the rejected prefix before searching again.
                rmc.setStart(offset);
            }
            idx = rmc.indexOf(_prefixAsArray);
        }
        // Reaching here means idx is -1: no prefix followed by a known code remains.
        return idx;
    }

    public void formatCode(String code, WritableMessageContent wmc) {
        // Writes exactly the framing that parseCode expects.
        wmc.append(_tagPrefix);
        wmc.append(code);
        if (_tagSuffix.length() > 0) {
            wmc.append(_tagSuffix);
        }
    }

    private boolean foundValidCode(ReadableMessageContent rmc) throws CharacterCodingException {
        int start = rmc.getPosition();
        if (_suffixAsArray.length > 0) {
            // For example, with suffix "/", the content "32/x" yields the candidate "32", which
            // must exactly equal a collected tag.
            int end = rmc.indexOf(_suffixAsArray);
            if (end == -1)
                return false;
            String code = rmc.readString(end - start);
            return _checker.contains(code);
        } else {
            // Without a suffix, the trie walk itself decides where the code ends.
            return _checker.validCodeFollows(rmc);
        }
    }

    private CodeChecker getChildTags(DadNode group) {
        WroclawRecursion r = new WroclawRecursion();
        // Walks the MAPPING_VIEW_TREE view of the group's definition.
        NodeWalker.walk(group, r, DadNode.MAPPING_VIEW_TREE);
        CodeChecker c = r.getChecker();
        // Freezes the trie into arrays; validCodeFollows relies on this having been called.
        c.listCompleted();
        return c;
    }

    private class WroclawRecursion extends NodeCallback {
        /**
         * Tags are gathered from complex nodes and from leaves whose parser is a
         * TaggedContiguousComponentParser; a complex one answers false, and every other node
         * answers true.
         */
        public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
            Parser p = node.dgetParser();
            if (p instanceof TaggedContiguousComponentParser) {
                _check.add(((TaggedContiguousComponentParser) p).getTag());
                return false;
            }
            return true;
        }

        public void processLeaf(DadNode node, AncestorNodes ancestors) {
            Parser p = node.dgetParser();
            if (p instanceof TaggedContiguousComponentParser) {
                _check.add(((TaggedContiguousComponentParser) p).getTag());
            }
        }

        public CodeChecker getChecker() {
            return _check;
        }

        private CodeChecker _check;

        private WroclawRecursion() {
            _check = new CodeChecker();
        }
    }

    private class CodeChecker {
        /**
         * Reads one character per level until it reaches a trie node with no branches; for tags
         * "20" and "32", "32X" succeeds after reading two characters, and "3A" fails at 'A'. With
         * no tags collected, the root has no branches and the method returns true without reading.
         */
        public boolean validCodeFollows(ReadableMessageContent content) throws CharacterCodingException {
            CharacterTreeNode currentLevel = _rootNode;
            while (!currentLevel.runtimeIsLastChar()) {
                // Return false if content ends before a valid tag is found
                if (content.readExhausted())
                    return false;

                char c = content.readChar();
                CharacterTreeNode node = currentLevel.runtimeGetBranchForChar(c);
                if (node == null)
                    return false;

                currentLevel = node;
            }
            return true;
        }


        /**
         * Duplicate codes stay in the list, and shared leading characters reuse existing trie
         * nodes; "20" and "21" share the node for '2'.
         */
        public void add(String code) {
            _list.add(code);

            CharacterTreeNode currentNode = _rootNode;
            for (int i = 0; i < code.length(); i++) {
                char thisChar = code.charAt(i);
                currentNode = currentNode.bTimePutChar(thisChar);
            }
        }

        public boolean contains(String code) {
            // An exact, linear match against the collected codes, used only when a suffix is set.
            return _list.contains(code);
        }

        public void listCompleted() {
            _rootNode.constructRuntime();
        }

        private CodeChecker() {
            _list = new ArrayList<String>();
            _rootNode = new CharacterTreeNode();
        }

        private List<String> _list;
        private CharacterTreeNode _rootNode;
    }

    /**
     * Works in two phases: children are added to a build-time list, then constructRuntime converts
     * them to arrays. The root is the only node with a null character.
     */
    private static class CharacterTreeNode {
        public Character _char;

        public boolean isRoot() {
            return _char == null;
        }

        public boolean runtimeIsLastChar() {
            // A null candidate array marks the end of a tag path.
            return _runtimeCandidates == null;
        }

        public CharacterTreeNode runtimeGetBranchForChar(char c) {
            if (_runtimeCandidates != null) {
                for (CharacterTreeNode node : _runtimeCandidates) {
                    if (node._char.charValue() == c) {
                        return node;
                    }
                }
            }
            return null;
        }

        /**
         * Must be called before constructRuntime, which drops the build-time list.
         */
        public CharacterTreeNode bTimePutChar(char c) {
            CharacterTreeNode node = getNode(c);
            if (node == null) {
                CharacterTreeNode newNode = new CharacterTreeNode(c);
                _buildTimeList.add(newNode);
                return newNode;
            } else {
                return node;
            }
        }

        public void constructRuntime() {
            // An empty child list becomes null, which runtimeIsLastChar reads as the end of a tag.
            _runtimeCandidates = _buildTimeList.isEmpty() ? null : _buildTimeList.toArray(new CharacterTreeNode[0]);
            // Once the runtime arrays exist, the node can no longer be extended.
            _buildTimeList = null;
            if ((_runtimeCandidates != null) && (_runtimeCandidates.length > 0)) {
                for (CharacterTreeNode node : _runtimeCandidates) {
                    node.constructRuntime();
                }
            }
        }

        private CharacterTreeNode getNode(char c) {
            for (CharacterTreeNode node : _buildTimeList) {
                if (node._char.charValue() == c) {
                    return node;
                }
            }
            return null;
        }

        private CharacterTreeNode(char c) {
            _char = c;
            _buildTimeList = new ArrayList<CharacterTreeNode>(0);
        }

        private CharacterTreeNode() {
        }

        private CharacterTreeNode[] _runtimeCandidates = null;
        /**
         * Child nodes are created with an empty list, while the root relies on this initializer.
         */
        private List<CharacterTreeNode> _buildTimeList = new ArrayList<CharacterTreeNode>(0);
    }

    private String _tagPrefix;
    private char[] _prefixAsArray;
    private String _tagSuffix;
    private char[] _suffixAsArray;
    private CodeChecker _checker;

}

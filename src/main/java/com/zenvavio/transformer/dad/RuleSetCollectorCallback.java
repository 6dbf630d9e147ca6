/*
 * Walk callback that, for each node below the walk's starting node, loads the rules that node
 * inherits; when the node then has rules, it marks the node's ancestors as explored. Checked
 * config exceptions cannot leave the callback methods, so the first one is stored, later nodes are
 * skipped, descent stops, and RuleSet reads the stored exceptions after the walk.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;

class RuleSetCollectorCallback extends NodeCallback {
    private final RuleSet ruleSet;
    private ConfigFileContentException contentException;
    private ConfigFileStructureException structureException;

    RuleSetCollectorCallback(RuleSet ruleSet) {
        super();
        this.ruleSet = ruleSet;
    }

    @Override
    public void processLeaf(DadNode node, AncestorNodes ancestors) {
        collectRules(node, ancestors);
    }

    @Override
    public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
        collectRules(node, ancestors);
        // Returning false after a failure stops the walk from descending further.
        return !hasException();
    }

    private boolean hasException() {
        return contentException != null || structureException != null;
    }

    private void collectRules(DadNode node, AncestorNodes ancestors) {
        if (!hasException() && notOriginalNode(ancestors)) {
            try {
                ruleSet.loadInheritedRules(node);
                if (hasRules(node)) {
                    // mark the ancestors as explored, up to the nearest one that already has rules.
                    int count = ancestors.getPathCount();
                    // Ancestors are marked from the nearest outward; the return inside the try
                    // leaves the method at the first ancestor that already has rules.
                    for (int i = count - 1; i >= 0; i--) {
                        DadNode ancestor = ancestors.getPathComponent(i);
                        if (hasRules(ancestor))
                            return;
                        ruleSet.markAsExplored(ancestor);
                    }
                }
            } catch (ConfigFileContentException e) {
                contentException = e;
            } catch (ConfigFileStructureException e) {
                structureException = e;
            }
        }
    }

    /**
     * The starting node has an empty ancestor path; RuleSet loads it before walking, so it is
     * skipped here.
     */
    private static boolean notOriginalNode(AncestorNodes ancestors) {
        return ancestors.getPathCount() != 0;
    }

    private boolean hasRules(DadNode dn) {
        return ruleSet.getRules(dn).hasDirectOrIndirectRules();
    }

    ConfigFileContentException getContentException() {
        return contentException;
    }

    ConfigFileStructureException getStructureException() {
        return structureException;
    }
}

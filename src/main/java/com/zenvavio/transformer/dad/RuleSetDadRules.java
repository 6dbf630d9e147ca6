/*
 * Per-node rule record kept in RuleSet's index: the rules attached directly to a node, plus flags
 * for inherited rules, potential and immutability, with Lombok generating package-level accessors
 * whose setters return this for chaining.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Accessors(chain = true)
class RuleSetDadRules {
    @Getter(AccessLevel.PACKAGE)
    private List<IRule<? extends RuleSetReference>> rules = Collections.emptyList();
    @Setter(AccessLevel.PACKAGE)
    private boolean inheritor = false;
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private boolean hasPotential = true;
    /**
     * Only addRule and setInheritor check this flag.
     */
    @Setter(AccessLevel.PACKAGE)
    private boolean immutable = false;

    /**
     * Copy on write: each addition builds a new unmodifiable list, so a list that was returned
     * earlier stays unchanged; a rule already present is ignored.
     */
    public RuleSetDadRules addRule(IRule<? extends RuleSetReference> rule) {
        if (immutable)
            throw new UnsupportedOperationException("Cannot modify");
        if(!rules.contains(rule)) {
            rules = Collections.unmodifiableList(Stream.concat(rules.stream(), Stream.of(rule)).collect(Collectors.toList())); // make copy on write
        }
        return this;
    }

    public RuleSetDadRules setInheritor(boolean inheritor) {
        if (immutable)
            throw new UnsupportedOperationException("Cannot modify");
        this.inheritor = inheritor;
        return this;
    }

    public boolean hasDirectOrIndirectRules() {
        return !rules.isEmpty() || inheritor;
    }
}

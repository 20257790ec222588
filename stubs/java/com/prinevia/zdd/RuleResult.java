// Stand-in for the com.prinevia.zdd rule engine, which cannot be had here.
package com.prinevia.zdd;

public final class RuleResult {
    private final boolean matched;
    private final String error;

    private RuleResult(boolean matched, String error) {
        this.matched = matched;
        this.error = error;
    }

    static RuleResult matched(boolean matched) {
        return new RuleResult(matched, null);
    }

    static RuleResult error(String error) {
        return new RuleResult(false, error);
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public boolean isMatched() {
        return matched;
    }
}

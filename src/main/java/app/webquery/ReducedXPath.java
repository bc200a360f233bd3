/*
 * Holds the result of reducing one XPath: the XPath string, whether the reduction converged, and a
 * set of failed strings. All three fields are final and take part in equals, hashCode and
 * toString, so two instances with equal parts compare equal.
 */
package app.webquery;

import java.beans.ConstructorProperties;
import java.util.Set;

final class ReducedXPath {
    final String xpath;
    final boolean converged;
    final Set<String> failed;

    /**
     * The annotation names the constructor parameters, so bean tools can map properties to
     * arguments.
     */
    @ConstructorProperties({"xpath", "converged", "failed"})
    public ReducedXPath(String xpath, boolean converged, Set<String> failed) {
        this.xpath = xpath;
        this.converged = converged;
        // The set is stored as given, so later changes through the caller's reference show up here
        // and in hashCode.
        this.failed = failed;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReducedXPath)) {
            return false;
        }
        ReducedXPath other = (ReducedXPath) o;
        if (xpath == null ? other.xpath != null : !xpath.equals(other.xpath)) {
            return false;
        }
        if (converged != other.converged) {
            return false;
        }
        if (failed == null ? other.failed != null : !failed.equals(other.failed)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 59 + (xpath == null ? 0 : xpath.hashCode());
        // The flag contributes 79 when true and 97 when false, so it changes the hash even when
        // both other fields are null.
        result = result * 59 + (converged ? 79 : 97);
        result = result * 59 + (failed == null ? 0 : failed.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "ReducedXP(xpath=" + xpath + ", converged=" + converged + ", failed=" + failed + ")";
    }
}

/*
 * Mutable counterpart to ReducedXPath for one XPath. It pairs a fixed source XPath with a list of
 * XPaths, a set of failed strings and a converged flag that starts out true. equals and hashCode
 * read every field, including the mutable ones.
 */
package app.webquery;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

final class ReducedXPaths {
    private final String xpath;
    /**
     * The one-argument constructor leaves this as an empty list; the varargs constructor replaces
     * it.
     */
    List<String> xpaths = Lists.newArrayList();
    Set<String> failed = Sets.newHashSet();
    boolean converged = true;
    
    /**
     * The varargs array is copied into a new ArrayList, so later changes to the array don't reach
     * this list.
     */
    public ReducedXPaths(String xpath, String... xpaths) {
        this.xpaths = Lists.newArrayList(xpaths);
        this.xpath = xpath;
    }

    @ConstructorProperties("xpath")
    public ReducedXPaths(String xpath) {
        this.xpath = xpath;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReducedXPaths)) {
            return false;
        }
        ReducedXPaths other = (ReducedXPaths) o;
        if (xpath == null ? other.xpath != null : !xpath.equals(other.xpath)) {
            return false;
        }
        if (xpaths == null ? other.xpaths != null : !xpaths.equals(other.xpaths)) {
            return false;
        }
        if (failed == null ? other.failed != null : !failed.equals(other.failed)) {
            return false;
        }
        if (converged != other.converged) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 59 + (xpath == null ? 0 : xpath.hashCode());
        // Because the list, set and flag feed the hash, changing them after an instance is put
        // into a hash-based collection changes its hash code.
        result = result * 59 + (xpaths == null ? 0 : xpaths.hashCode());
        result = result * 59 + (failed == null ? 0 : failed.hashCode());
        result = result * 59 + (converged ? 79 : 97);
        return result;
    }

    @Override
    public final String toString() {
        return "ReducedXPs(xpath=" + xpath + ", xpaths=" + xpaths + ", failed=" + failed + ", converged=" + converged + ")";
    }
}

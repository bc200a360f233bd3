/*
 * Merges token sequences one at a time into one ordered list, using Hirschberg's
 * divide-and-conquer form of longest-common-subsequence alignment. merge aligns each new sequence
 * against the accumulated tokens field through alignRange. alignRange splits the rows in half,
 * scores both halves with the two-row table in computeScores, and recurses until a single row is
 * left. Each matched pair is fused by AlignToken.merge and placed between the unmatched runs of
 * both lists, so each input keeps its relative order. The tokens field is shared state that grows
 * with every merge call.
 */
package app.align;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import singleton.Instance;
import singleton.InstanceHolder;
import xpath.StylePredicate;

public class HirschbergTokenAligner implements Aligner {
   private final Instance helper = InstanceHolder.getInstance();
   /**
    * Empty until the first merge, which copies that sequence in as the base; every later merge
    * replaces it with a new list.
    */
   List<AlignToken> tokens = new ArrayList<>();

   @Override
   public final List<AlignToken> attachAll(List<NodeTreeBuilder> sequences) {
      for (NodeTreeBuilder sequence : sequences) {
         merge(sequence.getNodes());
      }

      return this.tokens;
   }

   // last row of the similarity score table of tokens1 against tokens2
   private float[] computeScores(int rows, int cols,
         final List<AlignToken> tokens1, final List<AlignToken> tokens2) {
      // Only two rows are kept, so memory grows with cols alone. Column 0 stays 0 in every row
      // because j starts at 1.
      float[] current = new float[cols + 1];
      final float[] prev = new float[cols + 1];
      for (int i = 0; i <= cols; i++)
         current[i] = 0.0F;
      for (int i = 1; i <= rows; i++) {
         // prev receives the finished row before it is overwritten, so prev[j-1] is the diagonal
         // and prev[j] the cell above.
         for (int k = 0; k <= cols; k++)
            prev[k] = current[k];
         for (int j = 1; j <= cols; j++) {
            if (tokens1.get(i - 1).getData()
                  .equals(tokens2.get(j - 1).getData())) {
               float score;
               final AlignToken token1 = tokens1.get(i - 1);
               final AlignToken token2 = tokens2.get(j - 1);
               // Two element tokens with equal data score by style similarity, which comes to
               // hundreds; every other equal pair scores 1.
               if (token1 instanceof NodeToken &&
                     token2 instanceof NodeToken
                     && !((NodeToken) token1).isText()
                     && !((NodeToken) token2).isText()) {
                  final NodeToken n1 = (NodeToken) token1;
                  final NodeToken n2 = (NodeToken) token2;
                  float sharedStyles = 2.0F;
                  float differingStyles = 0.0F;

                  LinkedHashSet<StylePredicate> stylesFromN1 = n1.styles;
                  StylePredicate firstFromN1 = null;
                  StylePredicate secondFromN1 = null;
                  LinkedHashSet<StylePredicate> restFromN1 = new LinkedHashSet<>();
                  // The ordered style set is split into first, second and the rest: the first is
                  // only tested against "td", the second is compared alone, and the rest are
                  // compared as sets.
                  for (StylePredicate style : stylesFromN1)
                     if (firstFromN1 == null)
                        firstFromN1 = style;
                     else if (secondFromN1 == null)
                        secondFromN1 = style;
                     else
                        restFromN1.add(style);
                  LinkedHashSet<StylePredicate> stylesFromN2 = n2.styles;
                  StylePredicate firstFromN2 = null;
                  StylePredicate secondFromN2 = null;
                  LinkedHashSet<StylePredicate> restFromN2 = new LinkedHashSet<>();
                  for (StylePredicate style : stylesFromN2)
                     if (firstFromN2 == null)
                        firstFromN2 = style;
                     else if (secondFromN2 == null)
                        secondFromN2 = style;
                     else
                        restFromN2.add(style);
                  // Only n1's first style is tested; if it reads "td", the rest sets are skipped.
                  if (!"td".equals(String.valueOf(firstFromN1))) {
                     // A shared style is counted once from each side and a differing one once.
                     // Example: rest {a,b} against {a,c} gives shared 2+2+2=6 and differing 2.
                     for (StylePredicate style : restFromN1)
                        if (restFromN2.contains(style)) {
                           sharedStyles++;
                        } else {
                           differingStyles++;
                        }
                     for (StylePredicate style : restFromN2)
                        if (restFromN1.contains(style)) {
                           sharedStyles++;
                        } else {
                           differingStyles++;
                        }
                  }

                  // Halving also turns the starting 2 into 1, so shared is at least 1 and the
                  // ratio below never divides by zero.
                  sharedStyles /= 2.0F;

                  // Two missing second styles count as a match; one missing, or two unequal ones,
                  // count against.
                  if ((secondFromN1 == null && secondFromN2 == null) ||
                        (secondFromN1 != null && secondFromN1
                              .equals(secondFromN2))) {
                     sharedStyles += 0.5F;
                  } else {
                     differingStyles += 0.5F;
                  }
                  // Continuing the example with equal second styles and indices 3 and 6: shared
                  // 3.5, differing 2, so 500*(3.5/5.5 + 1 + 0.2*3/6) ≈ 868.2.
                  score = 500.0F * (sharedStyles * 1.0F
                        / (sharedStyles + differingStyles) + 1.0F
                        + 0.2F *
                        ((n1.index < n2.index) ? n1.index
                              : n2.index)
                        / max(n1.index, n2.index));
               } else {
                  score = 1.0F;
               }
               // A match extends the diagonal; a mismatch carries the better of left and above.
               current[j] = prev[j - 1] + score;
            } else {
               current[j] = max(current[j - 1], prev[j]);
            }
         }
      }
      return current;
   }

   private static float max(float a, float b) {
      return (a > b) ? a : b;
   }

   /**
    * Returns null when the call only seeds the empty list; otherwise it returns the fused pairs.
    */
   public final OptimalAlignment merge(List<AlignToken> tokens2) {
      OptimalAlignment optimalAlignment;
      if (this.tokens.size() == 0) {
         this.tokens.addAll(tokens2);
         optimalAlignment = null;
      } else {
         optimalAlignment = alignRange(this.tokens, tokens2,
               this.tokens, tokens2);

         final List<AlignToken> merged = new ArrayList<>();
         int cursor1 = 0;
         int cursor2 = 0;
         // Pairs rise in both indices, so the old and then the new unmatched run come before each
         // fused token. Example: pair (2,1) with both cursors at 0 emits old 0–1, then new 0, then
         // the fused token, and moves the cursors to 3 and 2.
         for (final AlignedToken pair : optimalAlignment.alignedTokens) {
            final int consume1;
            if ((consume1 = pair.getIndex1() - cursor1) > 0) {
               merged.addAll(this.tokens.subList(cursor1,
                     cursor1 + consume1));
            }
            final int consume2;
            if ((consume2 = pair.getIndex2() - cursor2) > 0) {
               merged.addAll(tokens2.subList(cursor2,
                     cursor2 + consume2));
            }
            merged.add(pair.token);
            cursor1 = pair.getIndex1() + 1;
            cursor2 = pair.getIndex2() + 1;
         }

         // Both tails are appended after the last pair, old before new. When nothing matched, the
         // two whole lists are appended.
         final int consume1;
         if ((consume1 = this.tokens.size() - cursor1) > 0)
            merged.addAll(this.tokens
                  .subList(cursor1, this.tokens.size()));
         final int consume2;
         if ((consume2 = tokens2.size() - cursor2) > 0)
            merged.addAll(tokens2.subList(cursor2, tokens2.size()));
         this.tokens = merged;
      }
      return optimalAlignment;
   }

   /**
    * The positions refer to the whole accumulated and incoming lists, and Jackson serialization
    * leaves them out.
    */
   static final class AlignedToken {
      AlignToken token;
      @JsonIgnore
      private int index1;
      @JsonIgnore
      private int index2;

      public AlignedToken(AlignToken token, int index1, int index2) {
         this.token = token;
         this.index1 = index1;
         this.index2 = index2;
      }
      /**
       * NodeToken extends TextToken, so it also takes the first branch.
       */
      public final String describe() {
         if (this.token instanceof TextToken)
            return "(StringToken)" + this.token.getData() + "*" +
                  ((TextToken) this.token).getRefCount();
         return "(NodeToken){token1=" + this.token.getName() + ",index1=" +
               this.index1 + ",index2=" + this.index2 + "}";
      }

      public final int getIndex1() {
         return this.index1;
      }

      public final int getIndex2() {
         return this.index2;
      }

      @Override
      public final boolean equals(Object o) {
         if (o == this) return true;
         if (!(o instanceof AlignedToken)) return false;
         AlignedToken other = (AlignedToken) o;
         if (this.token == null ? other.token != null
               : !this.token.equals(other.token))
            return false;
         if (this.index1 != other.index1) return false;
         if (this.index2 != other.index2) return false;
         return true;
      }

      @Override
      public final int hashCode() {
         int result = 59 + (this.token == null ? 0 : this.token.hashCode());
         result = result * 59 + this.index1;
         result = result * 59 + this.index2;
         return result;
      }

      @Override
      public final String toString() {
         return "HirschbergTokenAligner.OptimallyAlignedToken(token=" +
               this.token + ", tokenized1Index=" + this.index1 +
               ", tokenized2Index=" + this.index2 + ")";
      }
   }

   /**
    * tokens1 must be non-empty. The top call passes the seeded list, and each split leaves at
    * least one row per half.
    */
   private OptimalAlignment alignRange(final List<AlignToken> tokens1, final List<AlignToken> tokens2,
                                       final List<AlignToken> tokens1Whole, final List<AlignToken> tokens2Whole) {
      int rows = tokens1.size();
      int cols = tokens2.size();
      OptimalAlignment result = new OptimalAlignment();
      if (cols == 0) {
         return result;
      }
      // One row left: the first equal token in tokens2 wins. Positions come from indexOf on the
      // whole lists. For a NodeToken the fusing call changes the accumulated token in place.
      if (rows == 1) {
         for (int i = 0; i < cols; i++) {
            if (tokens1.get(0).getData()
                  .equals(tokens2.get(i).getData())) {
               int index1 = tokens1Whole.indexOf(tokens1.get(0));
               int index2 = tokens2Whole.indexOf(tokens2.get(i));
               AlignToken matchedToken = tokens1.get(0).merge(tokens2.get(i));
               result.alignedTokens
                     .add(new AlignedToken(matchedToken, index1,
                           index2));
               return result;
            }
         }
         return result;
      }

      // split the rows in half and pick the column where the forward and
      // reverse scores together are highest
      int rowPivot = (int) Math.floor(rows / 2.0);

      float[] forwardScores = computeScores(rowPivot, cols, tokens1.subList(0, rowPivot),
            tokens2);
      // Reversing both lists makes reverseScores[cols - i] the score of the bottom half against
      // tokens2 from column i onward.
      float[] reverseScores = computeScores(rows - rowPivot, cols,
            reversed(tokens1.subList(rowPivot, tokens1.size())), reversed(tokens2));

      // The strict comparison keeps the first best column. If no sum is positive, the split falls
      // at column 0.
      float maxScore = 0.0F;
      int colPivot = 0;
      for (int i = 0; i <= cols; i++) {
         if (maxScore < forwardScores[i] + reverseScores[cols - i]) {
            maxScore = forwardScores[i] + reverseScores[cols - i];
            colPivot = i;
         }
      }

      // The top-left part is appended first, so the combined matches stay ordered in both lists.
      OptimalAlignment result1 = alignRange(tokens1
            .subList(0, rowPivot), tokens2
                  .subList(0, colPivot), tokens1Whole, tokens2Whole);
      OptimalAlignment result2 = alignRange(tokens1
            .subList(rowPivot, tokens1
                  .size()), tokens2.subList(colPivot, tokens2
                        .size()), tokens1Whole, tokens2Whole);
      result.alignedTokens.addAll(result1.alignedTokens);
      result.alignedTokens.addAll(result2.alignedTokens);
      return result;
   }
   /**
    * The reversal works on a copy, so the sublist and its backing list are left unchanged.
    */
   private static List<AlignToken> reversed(List<AlignToken> list) {
      List<AlignToken> copy = new ArrayList<>(list);
      Collections.reverse(copy);
      return copy;
   }

   static final class OptimalAlignment {
      List<AlignedToken> alignedTokens = new ArrayList<>();

      @Override
      public final boolean equals(Object o) {
         if (o == this) return true;
         if (!(o instanceof OptimalAlignment)) return false;
         OptimalAlignment other = (OptimalAlignment) o;
         if (this.alignedTokens == null ? other.alignedTokens != null
               : !this.alignedTokens.equals(other.alignedTokens))
            return false;
         return true;
      }

      @Override
      public final int hashCode() {
         return 59 + (this.alignedTokens == null ? 0
               : this.alignedTokens.hashCode());
      }

      @Override
      public final String toString() {
         return "HirschbergTokenAligner.OptimalAlignmentInfo(optimalAlignment=" +
               this.alignedTokens + ")";
      }
   }
}

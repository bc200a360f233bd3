/*
 * Aligns several sequences by first anchoring on tokens whose data occurs exactly once in every
 * sequence. Those filtered sequences are aligned with HirschbergTokenAligner, and only anchors
 * matched in all of them are kept. Then, for each anchor in order, the stretch of each sequence
 * before it is aligned with a fresh aligner, and the result is emitted followed by the anchor. The
 * anchor set is cached in commonTokens on the first call.
 */
package app.align;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.TimeoutCheck;

public class MultiSequenceAligner implements Aligner {
   private final Instance helper = InstanceHolder.getInstance();
   private TimeoutCheck progress = TimeoutCheck.NO_OP;
   private Set<String> commonTokens = null;

   /**
    * Keeps data seen exactly once, in first-seen order: a,b,a,c gives b,c. The data must be a
    * String.
    */
   private static LinkedHashSet<String> uniqueTokens(
         NodeTreeBuilder sequence) {
      LinkedHashSet<String> dups = new LinkedHashSet<>();
      LinkedHashSet<String> unique = new LinkedHashSet<>();
      for (final AlignToken token : sequence.getNodes()) {
         final String txt = (String) token.getData();
         if (unique.contains(txt))
            dups.add(txt);
         else
            unique.add(txt);
      }
      unique.removeAll(dups);
      return unique;
   }

   @Override
   public final List<AlignToken> attachAll(
         List<NodeTreeBuilder> sequences) {
      // The intersection follows the first sequence's order, and the first element is recognised
      // by identity.
      if (this.commonTokens == null) {
         Set<String> commonIntersection = new LinkedHashSet<>();
         for (final NodeTreeBuilder sequence : sequences) {
            final Set<String> unique = uniqueTokens(sequence);
            if (sequence == sequences.get(0))
               commonIntersection = unique;
            else {
               commonIntersection.retainAll(unique);
            }
         }
         this.commonTokens = commonIntersection;
      }
      // This is the same set object as commonTokens, so the removals and the sentinel below also
      // change the cache.
      final Set<String> commonNodes = this.commonTokens;

      HirschbergTokenAligner aligner = new HirschbergTokenAligner();
      for (NodeTreeBuilder sequence : sequences) {
         List<AlignToken> nodes = new ArrayList<>();
         for (final AlignToken token : sequence.getNodes())
            if (this.commonTokens.contains(token.getData()))
               nodes.add(token);
         aligner.merge(nodes);
      }

      // drop common tokens that were not aligned across every sequence
      List<AlignToken> alignedTokens = aligner.tokens;
      for (int i = 0; i < alignedTokens.size(); i++) {
         AlignToken token;
         // After a removal i steps back, so the element that shifted into place is checked too.
         if (((TextToken) (token = alignedTokens.get(i))).getRefCount() != sequences
               .size()) {
            token.normalize();
            this.commonTokens.remove(((TextToken) token).text);
            alignedTokens.remove(i--);
         }
      }

      // Cursors are indexed by depth, so depths must be distinct and below the number of
      // sequences.
      int[] cursors = new int[sequences.size()];
      List<AlignToken> nodes = new ArrayList<>();
      int i = 0;
      // empty sentinel so the section after the last common token is collected too
      commonNodes.add("");
      // The kept anchors and the set entries share the first sequence's order, so the i-th entry
      // pairs with the i-th anchor. The sentinel has no anchor.
      for (final String txt : commonNodes) {
         HirschbergTokenAligner children = new HirschbergTokenAligner();
         for (NodeTreeBuilder sequence : sequences) {
            final int index;
            final List<AlignToken> seqNodes = sequence.getNodes();
            int low, high;
            // Each section runs up to the next token whose data equals txt, or to the end, and
            // excludes the anchor; the cursor then moves past it.
            for (low = high = cursors[index = sequence.depth]; high < seqNodes
                  .size()
                  && !seqNodes.get(high).getData().equals(
                        txt); high++)
               ;

            if (high > low) {
               children.merge(seqNodes.subList(low, high));
            }
            cursors[index] = high + 1;
         }

         nodes.addAll(children.tokens);
         if (i < alignedTokens.size())
            nodes.add(alignedTokens.get(i));
         i++;
      }

      this.progress.ensureCondition();

      return nodes;
   }
}

package app.align;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.TimeoutCheck;

public class MultiSequenceAligner implements Aligner {
   private static final Logger logger = LoggerFactory
         .getLogger(MultiSequenceAligner.class);
   private final Instance helper = InstanceHolder.getInstance();
   private TimeoutCheck progress = TimeoutCheck.NO_OP;
   private Set<String> commonTokens = null;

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
      final Set<String> commonNodes = this.commonTokens;

      HirschbergTokenAligner seq = new HirschbergTokenAligner();
      for (NodeTreeBuilder sequence : sequences) {
         List<AlignToken> nodes = new ArrayList<>();
         for (final AlignToken token : sequence.getNodes())
            if (this.commonTokens.contains(token.getData()))
               nodes.add(token);
         seq.merge(nodes);
      }

      // drop common tokens that were not aligned across every sequence
      List<AlignToken> commonTokens = seq.tokens;
      for (int i = 0; i < commonTokens.size(); i++) {
         AlignToken ti;
         final int ct;
         if ((ct = ((TextToken) (ti = commonTokens.get(i))).getRefCount()) != sequences
               .size()) {
            ti.normalize();
            this.commonTokens.remove(((TextToken) ti).text);
            commonTokens.remove(i--);
         }
      }

      int[] cursors = new int[sequences.size()];
      List<AlignToken> nodes = new ArrayList<>();
      List<AlignToken> commonNodes2 = new ArrayList<>();
      int i = 0;
      // empty sentinel so the section after the last common token is collected too
      commonNodes.add("");
      int commonTextNodeCount = 0;
      for (final String txt : commonNodes) {
         HirschbergTokenAligner children = new HirschbergTokenAligner();
         for (NodeTreeBuilder sequence : sequences) {
            final int index;
            final List<AlignToken> seqNodes = sequence.getNodes();
            int low, high;
            for (low = high = cursors[index = sequence.depth]; high < seqNodes
                  .size()
                  && !seqNodes.get(high).getData().equals(
                        txt); high++)
               ;

            if (high > low) {
               commonTextNodeCount++;
               children.merge(seqNodes.subList(low, high));
            }
            cursors[index] = high + 1;
         }

         nodes.addAll(children.tokens);
         if (i < commonTokens.size())
            nodes.add(commonTokens.get(i));
         i++;
      }

      this.progress.ensureCondition();
      if (logger.isInfoEnabled() && !sequences.isEmpty()) {
         Object[] objArray = { Integer.valueOf(sequences.size()),
               Integer.valueOf(sequences.get(0).getNodes().size()),
               Float.valueOf(1.0F *
                     sequences.get(0).getNodes().size() /
                     (commonTextNodeCount / sequences.size())) };
      }

      return nodes;
   }
}

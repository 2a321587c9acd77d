/*
 * Splits a selected time span at the event times inside it and pairs each piece with a surrounding
 * tracking window. The event times, 0 and maxDurationSeconds form a sorted, de-duplicated list of
 * edges. Each piece is located within those edges by its midpoint. The result is a flat list with
 * four values per piece.
 */
package com.fendalin.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;

public final class SelectedRallyTrackingKt {

   /**
    * Splits the selected span at the event times inside it. For each piece it
    * appends start, end, the last edge at or before the piece's midpoint and the
    * first edge after the midpoint, capped at the former plus 20.
    */
   public static final List<Double> selectedTrackingRanges(double selectedStart, double selectedEnd, List<Double> absoluteEventSeconds, double maxDurationSeconds) {
      // Needs 0 <= selectedStart < selectedEnd <= maxDurationSeconds; otherwise
      // IllegalArgumentException is thrown.
      if (!(selectedStart >= 0.0 && selectedEnd > selectedStart && selectedEnd <= maxDurationSeconds)) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      // Adding 0 and maxDurationSeconds means every midpoint has an edge at or below it and an
      // edge above it, so neither search below runs out of edges once the requirement holds.
      List edges = CollectionsKt.sorted(CollectionsKt.toList(CollectionsKt.toMutableSet(CollectionsKt.plus(absoluteEventSeconds, CollectionsKt.listOf(0.0, maxDurationSeconds)))));
      List startBoundary = CollectionsKt.listOf(selectedStart);
      ArrayList innerEdges = new ArrayList<>();
      Iterator edgeIterator = edges.iterator();
      while (edgeIterator.hasNext()) {
         Object edge = edgeIterator.next();
         double value = ((Number) edge).doubleValue();
         // Only edges strictly inside the selection split it, so an edge exactly at selectedStart
         // or selectedEnd adds no empty piece.
         if (value > selectedStart && value < selectedEnd) {
            innerEdges.add(edge);
         }
      }
      List startAndInner = CollectionsKt.plus(startBoundary, innerEdges);
      Double end = selectedEnd;
      ArrayList boundaries = new ArrayList<>(startAndInner.size() + 1);
      boundaries.addAll(startAndInner);
      boundaries.add(end);
      // Consecutive boundaries form the pieces. For example, a selection of 10–30 with events [15,
      // 50] and a maximum of 60 gives edges [0, 15, 50, 60], boundaries [10, 15, 30] and the
      // pieces 10–15 and 15–30.
      Iterable pairs = CollectionsKt.zipWithNext(boundaries);
      ArrayList<Double> ranges = new ArrayList<>();
      nextPair:
      for (kotlin.Pair pair : (Iterable<kotlin.Pair>) pairs) {
         double start = ((Number) pair.getFirst()).doubleValue();
         double stop = ((Number) pair.getSecond()).doubleValue();
         double middle = (start + stop) / 2;
         // Scans backwards for the last edge at or below the midpoint, then forwards for the first
         // edge above it. In the example, piece 10–15 has midpoint 12.5 and yields [10, 15, 0,
         // min(15, 20) = 15]. Piece 15–30 has midpoint 22.5 and yields [15, 30, 15, min(50, 35) =
         // 35].
         ListIterator previousEdges = edges.listIterator(edges.size());
         while (previousEdges.hasPrevious()) {
            Number previousEdge = (Number) previousEdges.previous();
            if (previousEdge.doubleValue() <= middle) {
               double windowStart = previousEdge.doubleValue();
               for (Number nextEdge : (List<Number>) edges) {
                  if (nextEdge.doubleValue() > middle) {
                     Double[] range = new Double[4];
                     double windowEnd = nextEdge.doubleValue();
                     range[0] = start;
                     range[1] = stop;
                     range[2] = windowStart;
                     range[3] = Math.min(windowEnd, windowStart + 20);
                     CollectionsKt.addAll(ranges, CollectionsKt.listOf(range));
                     continue nextPair;
                  }
               }
               throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
         }
         throw new NoSuchElementException("List contains no element matching the predicate.");
      }
      return ranges;
   }
}

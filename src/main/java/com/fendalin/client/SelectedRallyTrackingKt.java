package com.fendalin.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import k1.d_2;

import z5.c_2;

public final class SelectedRallyTrackingKt {

   /**
    * Splits the selected span at the event times inside it. For each piece it
    * appends start, end, the last edge at or before the piece's midpoint and the
    * first edge after the midpoint, capped at the former plus 20.
    */
   public static final List<Double> selectedTrackingRanges(double selectedStart, double selectedEnd, List<Double> absoluteEventSeconds, double maxDurationSeconds) {
      // Needs 0 <= selectedStart < selectedEnd <= maxDurationSeconds; otherwise d_2.k is called
      // and null is returned.
      if (!(selectedStart >= 0.0 && selectedEnd > selectedStart && selectedEnd <= maxDurationSeconds)) {
         d_2.k("Failed requirement.");
         return null;
      }
      // 0 and maxDurationSeconds are passed in with the event times as edges.
      List edges = ra.i_2.J(ra.i_2.P(ra.i_2.R(ra.i_2.I(absoluteEventSeconds, ra.j_2.s(new Double[]{0.0, maxDurationSeconds})))));
      List startBoundary = c_2.l(selectedStart);
      ArrayList innerEdges = new ArrayList<>();
      Iterator edgeIterator = edges.iterator();
      while (edgeIterator.hasNext()) {
         Object edge = edgeIterator.next();
         double value = ((Number) edge).doubleValue();
         // Only edges strictly inside the span split it; an edge exactly at a bound adds no empty
         // piece.
         if (value > selectedStart && value < selectedEnd) {
            innerEdges.add(edge);
         }
      }
      ArrayList startAndInner = ra.i_2.I(startBoundary, innerEdges);
      Double end = selectedEnd;
      ArrayList boundaries = new ArrayList<>(startAndInner.size() + 1);
      boundaries.addAll(startAndInner);
      boundaries.add(end);
      Iterable pairs = ra.i_2.T(boundaries);
      ArrayList<Double> ranges = new ArrayList<>();
      nextPair:
      for (kotlin.Pair pair : (Iterable<kotlin.Pair>) pairs) {
         double start = ((Number) pair.getFirst()).doubleValue();
         double stop = ((Number) pair.getSecond()).doubleValue();
         // Example: span 10 to 30, events 15 and 40, max 60 give pieces 10 to 15 and 15 to 30.
         // Their midpoints 12.5 and 22.5 yield windows 0 to 15 and 15 to min(40, 35).
         double middle = (start + stop) / 2;
         ListIterator previousEdges = edges.listIterator(edges.size());
         // Walking backward yields the last edge at or before the midpoint.
         while (previousEdges.hasPrevious()) {
            Number lastNetBottom = (Number) previousEdges.previous();
            if (lastNetBottom.doubleValue() <= middle) {
               double windowStart = lastNetBottom.doubleValue();
               for (Number nextNetTop : (List<Number>) edges) {
                  if (nextNetTop.doubleValue() > middle) {
                     Double[] range = new Double[4];
                     double windowEnd = nextNetTop.doubleValue();
                     range[0] = start;
                     range[1] = stop;
                     range[2] = windowStart;
                     range[3] = Math.min(windowEnd, windowStart + 20);
                     ra.i_2.z(ranges, ra.j_2.s(range));
                     continue nextPair;
                  }
               }
               // Thrown when no edge lies after the midpoint.
               throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
         }
         // Thrown when no edge lies at or before the midpoint.
         throw new NoSuchElementException("List contains no element matching the predicate.");
      }
      return ranges;
   }
}

/*
 * Turns montage segments and stroke counts into JSON rally statistics, reads stored stroke entries
 * back into a per-rally list, merges new tracking results into those stored entries, and derives a
 * basic match report from the statistics. The "rows" written by buildRallyStatistics carry the
 * rallyIndex, durationSec and strokeCount fields that buildBasicMatchReport reads back.
 * mergeRallyStrokes writes the "strokes" entries (rallyIndex, strokeCount) that
 * strokeCountsFromStored parses into a positional list of the kind buildRallyStatistics expects.
 * Rally indices are 1-based in the JSON and 0-based in lists. Checked exceptions from org.json are
 * rethrown unchanged through sneakyThrow.
 */
package com.fendalin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RallyStatisticsKt {

   /**
    * Builds one row per montage segment plus a summary. Stroke counts are
    * matched to the segments by position; missing counts are stored as null.
    */
   public static final JSONObject buildRallyStatistics(List<MontageSegment> segments, List<Integer> strokeCounts) {
      // JSONObject.put declares the checked JSONException, and the catch passes any throwable on
      // as it is, without wrapping it.
      try {
         JSONArray rows = new JSONArray();
         int index = 0;
         for (MontageSegment segment : segments) {
            int rallyIndex = index + 1;
            // A segment whose rallyEnd precedes its serve gets a negative span, which is clamped
            // to zero in the row; for example, serve 12.5 and end 10.0 give -2.5, which is stored
            // as 0.0.
            double duration = segment.getRallyEnd() - segment.getServe();
            // Yields null when strokeCounts is shorter than segments or holds a null at this
            // position; counts beyond the number of segments are never read.
            Object strokeCount = CollectionsKt.getOrNull(strokeCounts, index);
            if (strokeCount == null) {
               // JSONObject.NULL keeps the "strokeCount" key present with a JSON null value,
               // whereas putting a plain null would leave the key out.
               strokeCount = JSONObject.NULL;
            }
            JSONObject row = new JSONObject()
                  .put("rallyIndex", rallyIndex)
                  .put("game", segment.getGame())
                  .put("topScore", segment.getAfterTop())
                  .put("bottomScore", segment.getAfterBot())
                  .put("scoreConfirmed", segment.getConfirmed())
                  .put("durationSec", duration < 0.0 ? 0.0 : duration)
                  .put("strokeCount", strokeCount);
            rows.put(row);
            // rallyIndex is always index + 1, so this advances to the next 0-based position.
            index = rallyIndex;
         }
         List<Integer> knownStrokes = new ArrayList<>();
         // Only the first segments.size() counts are considered, so surplus entries cannot make
         // the known count reach the segment count.
         for (Integer strokeCount : CollectionsKt.take(strokeCounts, segments.size())) {
            if (strokeCount != null) {
               knownStrokes.add(strokeCount);
            }
         }
         MontageSegment lastConfirmed = null;
         // Walks backwards from the end so that the latest confirmed segment supplies the final
         // game and score; with no confirmed segment, all three final fields become JSON null.
         ListIterator<MontageSegment> iterator = segments.listIterator(segments.size());
         while (iterator.hasPrevious()) {
            MontageSegment segment = iterator.previous();
            if (segment.getConfirmed()) {
               lastConfirmed = segment;
               break;
            }
         }
         // Uses the same negative-to-zero clamp as the rows, so effectiveDurationSec equals the
         // sum of the rows' durationSec values.
         double effectiveDuration = 0.0;
         for (MontageSegment segment : segments) {
            double duration = segment.getRallyEnd() - segment.getServe();
            if (duration < 0.0) {
               duration = 0.0;
            }
            effectiveDuration += duration;
         }
         Object totalStrokes;
         // A total is given only when every segment has a count; counts [4, null, 6] for three
         // segments leave two known counts, so totalStrokeCount is null rather than 10. With no
         // segments, 0 == 0 gives a total of 0.
         if (knownStrokes.size() == segments.size()) {
            int total = 0;
            for (Integer strokes : knownStrokes) {
               total += strokes.intValue();
            }
            totalStrokes = total;
         } else {
            totalStrokes = JSONObject.NULL;
         }
         JSONObject result = new JSONObject()
               .put("version", 1)
               .put("scoreOrder", "远端:近端")
               .put("rows", rows)
               .put("summary", new JSONObject()
                     .put("rallyCount", segments.size())
                     .put("effectiveDurationSec", effectiveDuration)
                     .put("knownStrokeRallyCount", knownStrokes.size())
                     .put("totalStrokeCount", totalStrokes)
                     .put("finalGame", lastConfirmed != null ? Integer.valueOf(lastConfirmed.getGame()) : JSONObject.NULL)
                     .put("finalTopScore", lastConfirmed != null ? Integer.valueOf(lastConfirmed.getAfterTop()) : JSONObject.NULL)
                     .put("finalBottomScore", lastConfirmed != null ? Integer.valueOf(lastConfirmed.getAfterBot()) : JSONObject.NULL)
               );
         return result;
      } catch (Throwable thrown) {
         // sneakyThrow never returns; its RuntimeException return type only lets this line use
         // throw, so the compiler accepts the method's end.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns one stroke count per rally; rallies without a stored count remain null.
    */
   public static final List<Integer> strokeCountsFromStored(JSONObject obj, int total) {
      // Prefilled with exactly total nulls, so the result always has one slot per rally whatever
      // is stored; a total of 0 gives an empty list.
      ArrayList<Integer> values = new ArrayList<>(total);
      for (int i = 0; i < total; i++) {
         values.add(null);
      }
      // A missing or non-array "strokes" value leaves every slot null.
      JSONArray strokes = obj.optJSONArray("strokes");
      if (strokes != null) {
         int length = strokes.length();
         for (int i = 0; i < length; i++) {
            // Elements that are not JSON objects are skipped.
            JSONObject item = strokes.optJSONObject(i);
            if (item != null) {
               // Converts the 1-based rallyIndex to a list position and falls back to array order
               // when the key is absent; an item at i = 2 with no rallyIndex lands at position 2,
               // and one with rallyIndex 5 lands at position 4.
               int position = item.optInt("rallyIndex", i + 1) - 1;
               // Positions outside the list and absent or null counts are ignored; a later item
               // with the same position overwrites an earlier one.
               if (position >= 0 && position < values.size() && item.has("strokeCount") && !item.isNull("strokeCount")) {
                  values.set(position, item.optInt("strokeCount"));
               }
            }
         }
      }
      return values;
   }

   /**
    * Replaces the stored stroke entries of the given rallies with the new frame lists.
    */
   public static final JSONArray mergeRallyStrokes(JSONObject existing, List<Integer> rallyIndices, List<? extends List<Integer>> frameLists) {
      try {
         // Each rally index needs exactly one frame list; otherwise IllegalArgumentException is
         // thrown.
         if (rallyIndices.size() != frameLists.size()) {
            throw new IllegalArgumentException("追球结果与回合数量不一致");
         }
         JSONArray merged = new JSONArray();
         JSONArray strokes = existing.optJSONArray("strokes");
         if (strokes == null) {
            strokes = new JSONArray();
         }
         int length = strokes.length();
         for (int i = 0; i < length; i++) {
            // getJSONObject throws JSONException for a non-object element, and that exception
            // reaches the caller through the catch below.
            JSONObject item = strokes.getJSONObject(i);
            // Stored entries for the rallies being replaced are dropped, and the rest keep their
            // original order ahead of the new entries. An entry without rallyIndex reads as 0, so
            // it is dropped only when 0 is among rallyIndices.
            if (!rallyIndices.contains(item.optInt("rallyIndex"))) {
               merged.put(item);
            }
         }
         int index = 0;
         // Each frame list becomes one entry whose strokeCount is the number of frames; frames
         // [120, 185, 240] give strokeCount 3. A rally index listed twice produces two entries.
         for (List<Integer> frames : frameLists) {
            merged.put(new JSONObject()
                  .put("rallyIndex", rallyIndices.get(index).intValue())
                  .put("strokeCount", frames.size())
                  .put("strokeFrames", new JSONArray(frames)));
            index++;
         }
         return merged;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Builds the basic match report from the rally statistics rows and the
    * detected segment details.
    */
   public static final JSONObject buildBasicMatchReport(JSONObject rallyStats, JSONArray segmentDetails) throws JSONException {
      // Without a "rows" array, the report describes zero rallies.
      JSONArray rows = rallyStats.optJSONArray("rows");
      if (rows == null) {
         rows = new JSONArray();
      }
      int rallyCount = rows.length();
      IntRange durationRange = RangesKt.until(0, rallyCount);
      ArrayList<Double> durations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(durationRange, 10));
      IntIterator durationIterator = durationRange.iterator();
      while (durationIterator.hasNext()) {
         // getJSONObject throws JSONException for a non-object row; a missing durationSec counts
         // as 0.0, and negative values are clamped to 0.0.
         double duration = rows.getJSONObject(durationIterator.nextInt()).optDouble("durationSec", 0.0);
         durations.add(duration < 0.0 ? 0.0 : duration);
      }
      IntRange strokeRange = RangesKt.until(0, rallyCount);
      ArrayList<Integer> strokeCountList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(strokeRange, 10));
      IntIterator strokeIterator = strokeRange.iterator();
      while (strokeIterator.hasNext()) {
         JSONObject row = rows.getJSONObject(strokeIterator.nextInt());
         // An absent key and a JSON null value both become a null count for that rally.
         strokeCountList.add(row.has("strokeCount") && !row.isNull("strokeCount")
               ? Integer.valueOf(row.optInt("strokeCount")) : null);
      }
      ArrayList<Integer> knownStrokeCounts = new ArrayList<>();
      for (Integer strokeCount : strokeCountList) {
         if (strokeCount != null) {
            knownStrokeCounts.add(strokeCount);
         }
      }
      // The same all-or-nothing rule as in the statistics summary applies: a single unknown count
      // makes the total null.
      List<Integer> knownStrokes = knownStrokeCounts.size() == rallyCount ? knownStrokeCounts : null;
      Integer totalStrokes;
      if (knownStrokes != null) {
         int total = 0;
         for (Integer strokes : knownStrokes) {
            total += strokes.intValue();
         }
         totalStrokes = total;
      } else {
         totalStrokes = null;
      }
      double durationSum = 0.0;
      for (Double duration : durations) {
         durationSum = duration.doubleValue() + durationSum;
      }
      // Index of the rally with the longest duration; the first one wins on ties.
      IntIterator indexIterator = CollectionsKt.getIndices(durations).iterator();
      Object longest = null;
      if (indexIterator.hasNext()) {
         longest = indexIterator.next();
         if (indexIterator.hasNext()) {
            // The strict comparison keeps the earlier index on ties; durations [8.0, 12.5, 12.5]
            // give index 1. With no rallies, longest stays null and no key-rally insight is added.
            double maxDuration = durations.get(((Number) longest).intValue()).doubleValue();
            do {
               Object candidate = indexIterator.next();
               double candidateDuration = durations.get(((Number) candidate).intValue()).doubleValue();
               if (Double.compare(maxDuration, candidateDuration) < 0) {
                  maxDuration = candidateDuration;
                  longest = candidate;
               }
            } while (indexIterator.hasNext());
         }
      }
      Integer longestRallyIndex = (Integer) longest;
      JSONObject intensityCounts = new JSONObject().put("low", 0).put("medium", 0).put("high", 0);
      // Strokes are the basis only when every rally has a count and at least one rally exists;
      // otherwise duration is used.
      String intensityBasis = knownStrokeCounts.size() == rallyCount && rallyCount > 0 ? "strokes" : "duration";
      JSONArray rallies = new JSONArray();
      for (int index = 0; index < rallyCount; index++) {
         // Collects the object entries of segmentDetails again on each rally iteration; the list
         // is the same every time.
         IntRange rallyDetailRange = RangesKt.until(0, segmentDetails.length());
         ArrayList<JSONObject> rallyDetails = new ArrayList<>();
         IntIterator rallyDetailIterator = rallyDetailRange.iterator();
         while (rallyDetailIterator.hasNext()) {
            JSONObject detail = segmentDetails.optJSONObject(rallyDetailIterator.nextInt());
            if (detail != null) {
               rallyDetails.add(detail);
            }
         }
         JSONObject segment = null;
         for (JSONObject detail : rallyDetails) {
            // Details are matched on their 1-based "index". A detail without that key defaults to
            // the current rally's number, so the first such detail matches every rally it is
            // checked against.
            if (detail.optInt("index", index + 1) == index + 1) {
               segment = detail;
               break;
            }
         }
         Integer strokeCount = strokeCountList.get(index);
         // Under the strokes basis every count is known, so strokeCount cannot be null when it is
         // unboxed here.
         double intensityMetric = intensityBasis.equals("strokes") ? (double) strokeCount.intValue() : durations.get(index).doubleValue();
         // For strokes, 10 or more is high and 5 or more is medium. For duration, 12 s or more is
         // high and 6 s or more is medium. For example, 7 strokes rate medium and 5.9 s rates low.
         String intensity = intensityBasis.equals("strokes") ? (intensityMetric >= 10.0 ? "high" : (intensityMetric >= 5.0 ? "medium" : "low")) : (intensityMetric >= 12.0 ? "high" : (intensityMetric >= 6.0 ? "medium" : "low"));
         intensityCounts.put(intensity, intensityCounts.optInt(intensity) + 1);
         Object strokeValue = strokeCountList.get(index);
         if (strokeValue == null) {
            strokeValue = JSONObject.NULL;
         }
         JSONObject rally = new JSONObject()
            .put("rallyIndex", index + 1)
            .put("durationSec", durations.get(index).doubleValue())
            .put("strokeCount", strokeValue)
            .put("intensity", intensity)
            .put("startSec", segment != null ? segment.optDouble("startSec") : 0.0)
            .put("endSec", segment != null ? segment.optDouble("endSec") : 0.0)
            .put("confidence", segment != null ? segment.optDouble("confidence") : 0.0);
         rallies.put(rally);
      }
      Double averageStrokes;
      if (totalStrokes != null) {
         // With zero rallies, the known list trivially covers them all, so the total is 0 and the
         // average is 0.0 rather than a division by zero.
         averageStrokes = rallyCount == 0 ? 0.0 : (double) totalStrokes.intValue() / rallyCount;
      } else {
         averageStrokes = null;
      }
      List sortedStrokes = CollectionsKt.sorted(knownStrokeCounts);
      // The median is computed only when every rally has a count and at least one exists; an even
      // size averages the two middle values, so [3, 5, 8, 10] gives (8 + 5) / 2 = 6.5, and [3, 5,
      // 8] gives 5.0.
      Double medianStrokes = sortedStrokes.size() == rallyCount && !sortedStrokes.isEmpty() ? (sortedStrokes.size() % 2 == 0 ? ((((Number) sortedStrokes.get(sortedStrokes.size() / 2)).intValue() + ((Number) sortedStrokes.get(sortedStrokes.size() / 2 - 1)).intValue()) / 2.0) : (double) ((Number) sortedStrokes.get(sortedStrokes.size() / 2)).intValue()) : null;
      // The confidence average spans every object in segmentDetails, including those not matched
      // to any rally.
      IntRange confidenceRange = RangesKt.until(0, segmentDetails.length());
      ArrayList<JSONObject> confidenceDetails = new ArrayList<>();
      IntIterator confidenceIterator = confidenceRange.iterator();
      while (confidenceIterator.hasNext()) {
         JSONObject detail = segmentDetails.optJSONObject(confidenceIterator.nextInt());
         if (detail != null) {
            confidenceDetails.add(detail);
         }
      }
      ArrayList<Double> confidenceValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(confidenceDetails, 10));
      for (JSONObject detail : confidenceDetails) {
         // A missing confidence becomes NaN so that the filter below drops it.
         confidenceValues.add(detail.optDouble("confidence", Double.NaN));
      }
      // Only finite, positive confidences count towards the average.
      ArrayList<Double> validConfidences = new ArrayList<>();
      for (Double confidence : confidenceValues) {
         double value = confidence.doubleValue();
         // The magnitude check rejects infinities, and it rejects NaN because any comparison with
         // NaN is false.
         if (Math.abs(value) <= Double.MAX_VALUE && value > 0.0) {
            validConfidences.add(confidence);
         }
      }
      Double averageConfidence;
      if (validConfidences.isEmpty()) {
         averageConfidence = null;
      } else {
         double confidenceSum = 0.0;
         int confidenceCount = 0;
         for (Double confidence : validConfidences) {
            confidenceSum = confidence.doubleValue() + confidenceSum;
            if (++confidenceCount < 0) {
               throw new ArithmeticException("Count overflow has happened.");
            }
         }
         // validConfidences is non-empty in this branch, so confidenceCount is at least 1 and the
         // NaN fallback is not reached.
         averageConfidence = confidenceCount != 0 ? confidenceSum / confidenceCount : Double.NaN;
      }

      JSONArray insights = new JSONArray();
      // Exactly one leading insight is added: a quality notice when there are no rallies, training
      // advice when the average is known, or otherwise a prompt to finish stroke tracking.
      if (rallyCount == 0) {
         insights.put(
            new JSONObject()
               .put("kind", "quality")
               .put("title", "暂无完整回合")
               .put("message", "本次分析没有识别到完整回合，请确认画面稳定、球场完整可见。")
         );
      } else if (averageStrokes != null) {
         // The average selects the advice tier: 8 or more, 4 or more, or below 4. An average of
         // 6.5 selects the middle message.
         String feedback = averageStrokes.doubleValue() >= 8.0
            ? "多拍相持能力较强，可重点复盘相持后的主动变速和终结机会。"
            : (averageStrokes.doubleValue() >= 4.0
               ? "回合持续性中等，建议加强前三拍衔接和由防守转主动的稳定性。"
               : "回合普遍较短，建议优先训练发接发质量、回球稳定性并减少非受迫中断。");
         insights.put(
            new JSONObject()
               .put("kind", "action")
               .put("title", "训练重点")
               .put("message", feedback)
         );
      } else {
         insights.put(
            new JSONObject()
               .put("kind", "action")
               .put("title", "先完成追球分析")
               .put("message", "当前已完成回合识别；运行追球后可补齐总拍数、平均拍数和更准确的训练建议。")
         );
      }
      // The key-rally message reports the 1-based rally number and its duration to one decimal,
      // formatted with Locale.US so the decimal separator is a dot.
      if (longestRallyIndex != null) {
         insights.put(
            new JSONObject()
               .put("kind", "key_rally")
               .put("title", "关键回合")
               .put("rallyIndex", longestRallyIndex.intValue() + 1)
               .put(
                  "message",
                  "第 " + (longestRallyIndex.intValue() + 1)
                     + " 回合持续时间最长（"
                     + String.format(Locale.US, "%.1f", durations.get(longestRallyIndex.intValue()))
                     + " 秒），建议优先复盘。"
               )
         );
      }
      // Adds a data-quality notice that gives the number of rallies still lacking a stroke count.
      if (knownStrokeCounts.size() < rallyCount) {
         insights.put(
            new JSONObject()
               .put("kind", "quality")
               .put("title", "数据质量提醒")
               .put("message", (rallyCount - knownStrokeCounts.size()) + " 个回合尚无拍数结果，报告不会推测缺失数据。")
         );
      }
      // Null when there are no rallies or the longest rally's count is unknown, and then stored as
      // JSON null.
      Object longestRallyStrokes = longestRallyIndex != null ? strokeCountList.get(longestRallyIndex.intValue()) : null;
      if (longestRallyStrokes == null) {
         longestRallyStrokes = JSONObject.NULL;
      }
      // "basis" is added to the low/medium/high counts object. strokeCoverage is the known-count
      // fraction, so 3 known counts out of 4 rallies give 0.75.
      return new JSONObject()
         .put("schemaVersion", "basic-match-report-1.0")
         .put("algorithm", "northwind-rally-statistics-v1")
         .put("title", "AI 羽毛球比赛报告")
         .put(
            "summary",
            new JSONObject()
               .put("rallyCount", rallyCount)
               .put("totalStrokes", totalStrokes != null ? totalStrokes : JSONObject.NULL)
               .put("averageStrokesPerRally", averageStrokes != null ? averageStrokes : JSONObject.NULL)
               .put("medianStrokesPerRally", medianStrokes != null ? medianStrokes : JSONObject.NULL)
               .put("effectiveDurationSec", durationSum)
               .put("averageRallyDurationSec", rallyCount == 0 ? 0.0 : durationSum / rallyCount)
               .put("longestRallyIndex", longestRallyIndex != null ? Integer.valueOf(longestRallyIndex.intValue() + 1) : JSONObject.NULL)
               .put("longestRallyDurationSec", longestRallyIndex != null ? durations.get(longestRallyIndex.intValue()).doubleValue() : 0.0)
               .put("longestRallyStrokes", longestRallyStrokes)
         )
         .put("intensity", intensityCounts.put("basis", intensityBasis))
         .put(
            "dataQuality",
            new JSONObject()
               .put("strokeKnownRallies", knownStrokeCounts.size())
               .put("strokeCoverage", rallyCount == 0 ? 0.0 : (double) knownStrokeCounts.size() / rallyCount)
               .put("averageBoundaryConfidence", averageConfidence != null ? averageConfidence : JSONObject.NULL)
         )
         .put("insights", insights)
         .put("rallies", rallies)
         .put(
            "limitations",
            "基础报告仅依据回合边界、时长和已完成的追球拍数生成；不推断球员身份、击球类型、运动负荷或正式比分。"
         );
   }

   /**
    * Rethrows any throwable without declaring it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased at run time, so the throwable passes through without
      // being declared, whatever its type.
      throw (T) thrown;
   }
}

/*
 * Scans attendance data for patterns worth flagging and returns each one as a Finding.
 * findCloseRepeats reports neighbouring taps by different subjects within a window, inside groups
 * keyed by section and end time. findShiftTrends compares baseline start times per subject with
 * later ones. findSingleFingerprints reports keys whose tap count is exactly one. Each method
 * returns a new list, which is empty on null input, and casts the elements of raw collections to
 * the TimeSlots types.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TimeClockAudit {
    public static class Finding { public String title=""; public String detail=""; public String note=""; }

    // Converts "HH:mm[:ss]" to a count that also includes the seconds part, or -1 if it can't be parsed.
    public static int toMinutes(String time) { int hour=TimeSlots.parseMinutes(time); if(hour<0) return -1; String clean=time.trim(); int colon=clean.indexOf(':'); String rest=clean.substring(colon+1).trim(); int minute=0; if(rest.length()>3) try{minute=Integer.parseInt(rest.substring(3,5));}catch(Exception ignored){} return hour*60+minute; }

    public static List findCloseRepeats(List schedule, final int windowSeconds) {
        List out=new ArrayList();
        if(schedule==null) return out;
        Map groups=new LinkedHashMap();
        for(int i=0;i<schedule.size();i++) {
            TimeSlots.ScheduleRow row=(TimeSlots.ScheduleRow)schedule.get(i);
            // Rows with no section or with an unparseable start are dropped, and the rest are
            // bucketed in first-seen order.
            if(row==null||row.section.length()==0||toMinutes(row.startTime)<0) continue;
            String key=row.section+"|"+row.endTime;
            List g=(List)groups.get(key);
            if(g==null){g=new ArrayList();groups.put(key,g);}
            g.add(row);
        }
        Iterator iter=groups.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry=(Map.Entry)iter.next();
            List rows=(List)entry.getValue();
            // Sorting by start value keeps every gap below non-negative and means only neighbours
            // are compared. With starts A, A, B, only the second A and B are measured.
            Collections.sort(rows, new Comparator(){ public int compare(Object x,Object y){ return toMinutes(((TimeSlots.ScheduleRow)x).startTime)-toMinutes(((TimeSlots.ScheduleRow)y).startTime); }});
            for(int i=1;i<rows.size();i++) {
                TimeSlots.ScheduleRow previous=(TimeSlots.ScheduleRow)rows.get(i-1);
                TimeSlots.ScheduleRow current=(TimeSlots.ScheduleRow)rows.get(i);
                if(previous.subject.equals(current.subject)) continue;
                int gap=toMinutes(current.startTime)-toMinutes(previous.startTime);
                // With a windowSeconds of 60, starts 40 apart give a finding and starts 61 apart
                // do not. A window of 0 catches only identical starts.
                if(gap>=0&&gap<=windowSeconds) {
                    Finding finding=new Finding();
                    finding.title="بصمتين ورا بعض";
                    finding.detail=TimeSlots.labelWithSuffix(previous.subject,previous.room)+" و "+TimeSlots.labelWithSuffix(current.subject,current.room);
                    finding.note=previous.section+" · "+previous.startTime+" و "+current.startTime+" · الفرق "+gap+" ثانية";
                    out.add(finding);
                }
            }
        }
        return out;
    }

    public static List findShiftTrends(List first, int baselinePeriods, int minShiftMinutes) {
        List out=new ArrayList();
        if(first==null||first.isEmpty()) return out;
        Map groups=new LinkedHashMap();
        for(int i=0;i<first.size();i++) {
            TimeSlots.Summary item=(TimeSlots.Summary)first.get(i);
            if(item==null||TimeSlots.parseMinutes(item.firstStartTime)<0) continue;
            List rows=(List)groups.get(item.subject);
            if(rows==null){rows=new ArrayList();groups.put(item.subject,rows);}
            rows.add(item);
        }
        Iterator iter=groups.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry=(Map.Entry)iter.next();
            List rows=(List)entry.getValue();
            // A subject needs at least four usable summaries before a trend is judged.
            if(rows.size()<4) continue;
            // Sorting by the section string decides which rows fall in the baseline.
            Collections.sort(rows, new Comparator(){ public int compare(Object x,Object y){ return ((TimeSlots.Summary)x).section.compareTo(((TimeSlots.Summary)y).section); }});
            // The first periods form the baseline, the rest are compared against it.
            int baseline=Math.min(baselinePeriods, rows.size()-1);
            int beforeSum=0,beforeCount=0,afterSum=0,afterCount=0;
            for(int i=0;i<baseline;i++){beforeSum+=TimeSlots.parseMinutes(((TimeSlots.Summary)rows.get(i)).firstStartTime);beforeCount++;}
            for(int i=baseline;i<rows.size();i++){afterSum+=TimeSlots.parseMinutes(((TimeSlots.Summary)rows.get(i)).firstStartTime);afterCount++;}
            // Capping the baseline at size-1 keeps at least one later row. A baselinePeriods of
            // zero or less leaves the baseline empty, so the subject is skipped here.
            if(beforeCount==0||afterCount==0) continue;
            // The averages use integer division. Baseline 3 with starts 480, 480, 480, then 500
            // and 510, gives 480 and 505, a shift of 25. With a minShiftMinutes of 15 this is
            // reported under the late title; a negative shift takes the early one.
            int beforeAvg=beforeSum/beforeCount, afterAvg=afterSum/afterCount, shift=afterAvg-beforeAvg;
            if(Math.abs(shift)<minShiftMinutes) continue;
            Finding finding=new Finding();
            finding.title=shift>0?"بقى يجي متأخر":"بقى يجي بدري";
            finding.detail=TimeSlots.labelWithSuffix(((TimeSlots.Summary)rows.get(0)).subject, ((TimeSlots.Summary)rows.get(0)).room);
            finding.note="كان بيدخل "+TimeSlots.formatMinutes(beforeAvg)+" · بقى "+TimeSlots.formatMinutes(afterAvg)+" · الفرق "+Math.abs(shift)+" دقيقة · "+rows.size()+" يوم";
            out.add(finding);
        }
        return out;
    }

    public static List findSingleFingerprints(Map tapCounts, Map labels) {
        List out=new ArrayList();
        if(tapCounts==null) return out;
        Iterator iter=tapCounts.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry=(Map.Entry)iter.next();
            Integer count=(Integer)entry.getValue();
            // Null counts and any count other than one are skipped. Findings follow the map's
            // iteration order.
            if(count==null||count.intValue()!=1) continue;
            Finding finding=new Finding();
            finding.title="بصمة واحدة";
            // The suffix comes from labels under the same key and is empty when labels is null or
            // has no entry.
            finding.detail=TimeSlots.labelWithSuffix((String)entry.getKey(), labels!=null&&labels.get(entry.getKey())!=null?(String)labels.get(entry.getKey()):"");
            finding.note="لو جرح إيده أو الإصبع اتجرح، مش هيقدر يبصم";
            out.add(finding);
        }
        return out;
    }
}

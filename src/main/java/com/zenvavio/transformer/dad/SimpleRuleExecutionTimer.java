/*
 * Times nested rule-set applications and NAS executions as a stack of open events, then folds the
 * finished events into per-identity summaries and logs them as tables. Every start call pushes an
 * event and every end call closes the innermost open one, so calls must nest strictly. When an
 * event ends, its elapsed time is added to its caller's time-in-subs, or to the total tracked time
 * if nothing is open. dumpTimes first moves the completed records into two summary maps, one for
 * top-level events and one for subroutine events. It then logs both maps against the total tracked
 * time and resets all state.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.logging.TApplicationLogEntryHeading;
import com.zenvavio.transformer.logging.TApplicationLogLink;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeMap;

public class SimpleRuleExecutionTimer implements RuleExecutionTimer {

    private Tracker _tracker = new Tracker();
    private AccumulatedStatistics _statistics = new AccumulatedStatistics();

    public void rulesApplicationStarted(RuleSet[] ruleSets, MomNode target, Object context)
    {
        boolean topLevel = !(context instanceof ActionRuntime); //not called from an ActionRuntime - must be top level
        RulesApplicationRecord rar = new RulesApplicationRecord(ruleSets, target, topLevel);
        _tracker.start(rar);
    }

    public void rulesApplicationEnded(RuleSet[] ruleSets, MomNode target, Object context)
    {
        // The arguments are ignored: end closes whatever event is innermost, which must be the one
        // opened by the matching start.
        _tracker.end();
    }

    public void nasExecutionStarted(ActionRuntime art)
    {
        NASExecutionRecord er = new NASExecutionRecord();
        er._art = art;
        _tracker.start(er);
    }

    public void nasExecutionEnded(ActionRuntime art)
    {
        _tracker.end();
    }

    public void dumpTimes()
    {
        // Throws IllegalStateException if any event is still open, so dumping is only valid once
        // every start has been ended.
        crunchTimes();

        // Times are kept in nanoseconds and printed in microseconds, so 2,500,000 ns prints as
        // 2500.
        TransformerEnv.print("Total tracked time was "+ (_tracker._trackedTime/1000) +" microseconds");

        TApplicationLogEntryHeading logEntry = new TApplicationLogEntryHeading(
                TApplicationLogEntryHeading.Type.H1, "Time Breakdown in Microseconds - Top Level");
        TransformerEnv.log(logEntry);
        // Both tables use the top-level tracked total as the base for their percentages, and
        // nested time is already part of a caller's elapsed time.
        _statistics._topLevel.print(_tracker._trackedTime);

        logEntry = new TApplicationLogEntryHeading(
                TApplicationLogEntryHeading.Type.H1, "Time Breakdown in Microseconds - SubRoutines");
        TransformerEnv.log(logEntry);
        _statistics._subRoutines.print(_tracker._trackedTime);

        // crunchTo has already emptied the tracker's record lists, so resetting the summaries and
        // total makes the next dump start from zero.
        _statistics.clear();
        _tracker._trackedTime = 0;
    }

    public void crunchTimes()
    {
        _tracker.crunchTo(_statistics);
    }

    private static interface TimedEventIdentity
    {
        @Override
        public String toString();

        public String getIdentityType();

        public String getKey();

        public Object getLogEntryPlaceholder();
    }

    private abstract static class TimedEvent
    {
        long _elapsedTime; //before calling end on tracker, this is the start time
        /**
         * Sum of the elapsed times of directly nested events, so own time is the elapsed time
         * minus this value.
         */
        long _timeInSubs;

        abstract boolean isTopLevel();

        abstract TimedEventIdentity getIdentity();
    }

    private static class NASExecutionRecord extends TimedEvent
    {
        ActionRuntime _art;

        TimedEventIdentity getIdentity()
        {
            return new NASIdentity(_art._nas.getConfigFile());
        }

        boolean isTopLevel()
        {
            // Counts as top level when the runtime has no caller.
            return _art._caller==null;
        }
    }

    private static class RulesApplicationRecord extends TimedEvent
    {
        private boolean _topLevel;
        private RuleSetsIdentity _ruleSetsIdentity;

        RulesApplicationRecord(RuleSet[] ruleSets, MomNode target, boolean topLevel)
        {
            _topLevel = topLevel;
            _ruleSetsIdentity = new RuleSetsIdentity(ruleSets, target);
        }

        TimedEventIdentity getIdentity()
        {
            return _ruleSetsIdentity;
        }

        boolean isTopLevel()
        {
            return _topLevel;
        }
    }

    private static class NASIdentity implements TimedEventIdentity
    {
        private ConfigFile _cf;

        NASIdentity(ConfigFile cf)
        {
            _cf = cf;
        }

        public Object getLogEntryPlaceholder()
        {
            return new TApplicationLogLink(_cf.getRelativeName(), _cf);
        }

        public String toString()
        {
            return _cf.getName();
        }

        public String getKey()
        {
            return _cf.getName();
        }

        public String getIdentityType()
        {
            // Type "1" sorts NAS identities after rule-set identities, which use "0" in
            // IdentityComparator.
            return "1";
        }
    }

    private static class IdentityComparator implements Comparator<TimedEventIdentity> {

        public int compare(TimedEventIdentity o1, TimedEventIdentity o2) {
            // Orders by type first, then by key. Two identity objects with the same type and key
            // land on one map entry, so repeated runs of one config file name merge into a single
            // summary.
            int typeComparison = o1.getIdentityType().compareTo(o2.getIdentityType());
            if(typeComparison==0)
            {
                return o1.getKey().compareTo(o2.getKey());
            }
            else
                return typeComparison;
        }
    }

    private static class RuleSetsIdentity implements TimedEventIdentity
    {
        private String _shortString, _longString;

        RuleSetsIdentity(RuleSet[] ruleSets, MomNode target)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Apply ");
            for (RuleSet rs : ruleSets)
                sb.append(rs.getName()).append(',');
            // Drops the trailing comma. With an empty array it drops the space of "Apply "
            // instead, giving "Apply to X".
            sb.setLength(sb.length() - 1);
            sb.append(" to ").append(target.getName());
            // The short form is used as the displayed name. The long form adds the node class and
            // defining group, so identical short names in different groups stay separate keys.
            _shortString = sb.toString();
            DadNode dadNode = target.getDadNode();
            MessageDefinitionGroup definingGroup = dadNode.getDefiningGroup();
            sb.append(" (").append(dadNode.getClass().getSimpleName()).append(" in group ")
                    .append(definingGroup==null?"null":definingGroup.getName()).append(")");
            _longString = sb.toString();
        }

        public String toString()
        {
            return _longString;
        }

        public Object getLogEntryPlaceholder()
        {
            return _shortString;
        }

        public String getKey()
        {
            return _longString;
        }

        public String getIdentityType()
        {
            return "0";
        }
    }

    private static class Tracker
    {
        private long _trackedTime;
        private LinkedList<TimedEvent> _incompleteRecords = new LinkedList<TimedEvent>();
        private LinkedList<TimedEvent> _completeRecords = new LinkedList<TimedEvent>();

        Tracker() {
        }

        void start(TimedEvent eventRecord)
        {
            // Until end is called, this field holds the start timestamp rather than a duration.
            eventRecord._elapsedTime = System.nanoTime();
            _incompleteRecords.add(eventRecord);
        }

        void end()
        {
            // LinkedList.removeLast throws NoSuchElementException if end is called with nothing
            // open.
            TimedEvent eventRecord = _incompleteRecords.removeLast();
            long now = System.nanoTime();
            long elapsed = now - eventRecord._elapsedTime; //Elapsed is now ACTUALLY the elapsed time for this record
            eventRecord._elapsedTime = elapsed;
            _completeRecords.add(eventRecord);

            // After the pop, the last open event is the caller. For example, an outer event runs
            // 0–100 ns and an inner one runs 20–50 ns. The inner 30 ns goes into the outer event's
            // time-in-subs, the outer 100 ns goes into the tracked total, and the outer event's
            // own time is 70.
            TimedEvent caller = _incompleteRecords.peekLast();
            if(caller!=null)
                caller._timeInSubs += elapsed;
            else
                _trackedTime+=elapsed; //no caller, so this record is top level
        }

        void crunchTo(AccumulatedStatistics statistics)
        {
            // Summing while events are open would include half-measured records whose field still
            // holds a start time.
            if(!_incompleteRecords.isEmpty())
                throw new IllegalStateException("timed tasks still running");
            for(TimedEvent t:_completeRecords)
                statistics.addTimeable(t);
            clear();
        }

        private void clear()
        {
            _completeRecords.clear();
            _incompleteRecords.clear();
        }

    }

    private static class ExecutionSummary
    {
        TimedEventIdentity _identity;
        int _executionCount;
        long _elapsedTime;
        long _ownTime;
    }

    private static class SummaryMap extends TreeMap<TimedEventIdentity, ExecutionSummary>
    {
        SummaryMap()
        {
            super(new IdentityComparator());
        }

        /**
         * Length of the widest placeholder text, used to pad names so the columns line up.
         */
        int _longestKeyLength = 0;

        @Override
        public void clear() {
            super.clear();
            _longestKeyLength = 0;
        }

        @Override
        public ExecutionSummary put(TimedEventIdentity key, ExecutionSummary value) {
            // Entries must come through addToMap so that _longestKeyLength stays current; addToMap
            // uses super.put.
            throw new UnsupportedOperationException("put is private - use addToMap");
        }

        void addToMap(TimedEvent t)
        {
            TimedEventIdentity identity = t.getIdentity();
            ExecutionSummary es = get(identity);
            if(es == null)
            {
                es = new ExecutionSummary();
                es._identity = identity;

                // Measured from the placeholder's string form because that is what appears in the
                // name column.
                int keyLength = es._identity.getLogEntryPlaceholder().toString().length();
                if(keyLength>_longestKeyLength)
                    _longestKeyLength = keyLength;

                super.put(es._identity, es);
            }
            es._executionCount++;
            es._elapsedTime += t._elapsedTime;
            es._ownTime += (t._elapsedTime - t._timeInSubs);
        }

        void print(long totalTracked)
        {
            //@todo derive sprintfFormat in terms of headLogFormat
            String headLogFormat = "{}{} | {} | {} | {} | {} | {} | {} | {} | {}";
            String detailLogFormat = "{}{} | {}";
            // The leading %s receives the padding only. The name itself is the first argument of
            // the detail log entry, placed before this formatted string.
            String sprintfFormat = "%s | %10d | %12d | %10d | %9.2f | %6.2f | %11d | %8d"; //note %s instead of %-<num>s

            //left justify names - padding to right - char repeater contains blanks to right justify the headings

            char[] padding = new char[_longestKeyLength];
            Arrays.fill(padding, ' ');
            // Pads the "Name" heading out to the widest name. For example, a longest name of 10
            // gives 6 spaces, and a width of 4 or less gives none.
            String pad = _longestKeyLength<="Name".length()?"":
                    new String(padding, 0, _longestKeyLength - "Name".length());

            TApplicationLogEntryHeading logEntry = new TApplicationLogEntryHeading(
                    TApplicationLogEntryHeading.Type.H2, headLogFormat, "Name", pad,
                    "Executions", "Elapsed Time","  Own Time", "Elapsed %"," Own %", "Elapsed per"," Own per", "Full Name");
            TransformerEnv.log(logEntry);

            for(ExecutionSummary es:values())
            {
                Object logEntryPlaceholder = es._identity.getLogEntryPlaceholder();
                int length = logEntryPlaceholder.toString().length();
                // For example, a width of 10 and a name of 7 characters gives 3 trailing spaces.
                pad = new String(padding, 0, _longestKeyLength - length);
                // Entries exist only after at least one event was added, so the execution count is
                // at least 1. The per-execution columns use integer division before converting
                // nanoseconds to microseconds.
                String s = String.format(sprintfFormat, pad, es._executionCount,
                        es._elapsedTime/1000, es._ownTime/1000, es._elapsedTime*100.0/totalTracked, es._ownTime*100.0/totalTracked,
                        es._elapsedTime/es._executionCount/1000, es._ownTime/es._executionCount/1000);
                TransformerEnv.log(new TApplicationLogEntry(detailLogFormat, logEntryPlaceholder, s,
                        es._identity.getKey()));
            }
        }
    }

    private static class AccumulatedStatistics
    {
        /**
         * Top-level and subroutine events are summarised apart, so each is listed in its own
         * table.
         */
        private SummaryMap _topLevel = new SummaryMap(), _subRoutines = new SummaryMap();

        void addTimeable(TimedEvent t)
        {
            // Rule applications decide this from whether their context was an ActionRuntime. NAS
            // executions decide it from whether their runtime has a caller.
            if(t.isTopLevel())
                _topLevel.addToMap(t);
            else
                _subRoutines.addToMap(t);
        }

        void clear()
        {
            _subRoutines.clear();
            _topLevel.clear();
        }
    }
}

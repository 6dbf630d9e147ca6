package com.zenvavio.transformer.sat;

import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class supports parsing text into chunks: Each chunk starts with a line matching a
 * regular expression (case-sensitive), and then continues with all subsequent lines until
 * another line matches a regular expression. In general this is designed for logs -
 * for instance, a chunk could be an error message or an alert in a log.
 */
public class ChunkedLinesSATOperator implements SATOperator
{
    private final Map<Pattern,SATOperator> _operatorMap;

    private final String _lineSeparator;

    private MySATRecord _pendingLines;

    private SATOperator _pendingOperator;

    /**
     * Construct a ChunkedLinesSATOperator which handles String-format input, and
     * creates SATServiceOperators from exposed service operations.
     *
     * @param project            the project from which to read the service operations.
     * @param serviceName        the name of the exposed service whose operations are used
     * @param operations         a map of regular expressions to operation names.
     *                           The regular expressions are compiled to {@link Pattern}s
     *                           The operation names are resolved to operations of the named
     *                           service in the group {@link GroupName#EXPOSED_SERVICES}.
     * @param lineSeparator the line separator character to use between lines which belong
     *                           to the same chunk
     * @throws InvalidConfigFileException
     */
    public ChunkedLinesSATOperator(Project project, String serviceName, Map<String,String> operations, String lineSeparator)
        throws InvalidConfigFileException
    {
        // Service operations are resolved before delegation, so a bad operation name fails
        // construction before any pattern is compiled.
        this(makeSATServiceOperators(project, serviceName, operations), lineSeparator);
    }

    /**
     * Construct an ChunkedLinesSATOperator which handles String-format input.
     *
     * @param operators      a map of regular expressions to SATOperators.
     *                       This map will be duplicated so changes to it will not be reflected here.
     *                       The regular expressions will be compiled to {@link Pattern}s. Order is
     *                       preserved from original map. A key which is not a valid regular
     *                       expression will throw an {@link IllegalArgumentException}.
     * @param lineSeparator the line separator character to use between lines which belong
     *                           to the same chunk
     */
    public ChunkedLinesSATOperator(Map<String,SATOperator> operators, String lineSeparator)
    {
        _lineSeparator = lineSeparator;
        // A LinkedHashMap keeps the caller's order, and in process() the first pattern that
        // matches wins, so order decides which operator gets a line.
        _operatorMap = new LinkedHashMap<Pattern,SATOperator>(operators.size());

        // Insert the patterns into the map and check that the operators describe themselves correctly.
        for (Map.Entry<String,SATOperator> entry : operators.entrySet())
        {
            try
            {
                Pattern p = Pattern.compile(entry.getKey());
                SATOperator satOperator = entry.getValue();
                // Each operator must share at least one flavor with TEXT, since chunks are always
                // delivered as text.
                if (!SATFlavor.oneFlavorInCommon(this.getSupportedFlavors(), satOperator.getSupportedFlavors()))
                {
                    throw new IllegalArgumentException(
                        "Operation for " + entry.getKey() + " does not support String");
                }
                _operatorMap.put(p, satOperator);
            }
            catch (PatternSyntaxException e)
            {
                throw new IllegalArgumentException("services map has a key which is not a valid regular expression: " + entry.getKey(), e);
            }
        }
    }

    /**
     * Create all SATOperators for service operations mentioned in the
     * operations map, and place them into a new map which maps the
     * regular expressions originally given, into SATOperators.
     *
     * @param project the project containing the services
     * @param serviceName the name of the exposed service
     * @param operations a map of regular expressions to operation names. The operation
     *                   names are resolved to operations of the named service in the
     *                   group {@link GroupName#EXPOSED_SERVICES}. Entries with a null
     *                   operation name are skipped.
     * @return a new map mapping the regular expressions to SATOperators
     * @throws InvalidConfigFileException if a config file cannot be read
     * @throws IllegalArgumentException if an operation name cannot be resolved
     *                                  to an exposed service operation
     */
    private static Map<String,SATOperator> makeSATServiceOperators(
        Project project, String serviceName, Map<String, String> operations) throws InvalidConfigFileException
    {
        Map<String,SATOperator> operatorMap = new LinkedHashMap<String,SATOperator>(operations.size());

        for (Map.Entry<String,String> entry : operations.entrySet())
        {
            final String operationName = entry.getValue();
            // An entry with a null operation name has no operator, so its pattern is dropped and
            // lines matching it are not treated as chunk starts.
            if (operationName == null)
            {
                continue;
            }
            String configName = GroupName.EXPOSED_SERVICES + "/" + serviceName + "/" + operationName;
            // The cast assumes the configured object is an ExposedServiceOperation; a null result
            // is reported below as an unknown operation.
            ExposedServiceOperation eso = (ExposedServiceOperation)project.getRunTimeObject(project.getConfigFile(configName)); // throws InvalidConfigFileException
            if (eso == null)
            {
                throw new IllegalArgumentException(
                    "There is no exposed service operation named " + operationName +
                        " in a service named " + serviceName);
            }
            SATServiceOperator sso = new SATServiceOperator();
            sso.setDataServiceOperation(eso);
            operatorMap.put(entry.getKey(), sso);
        }

        return operatorMap;
    }

    @Override
    public void process(SATRecord record) throws SATOperationException, SATResultException
    {
        // Every incoming record must support TEXT; the content is matched whole against each
        // pattern with matches(), not find().
        String content = (String)record.getContent(SATFlavor.TEXT);

        boolean newChunk = false;
        for (Map.Entry<Pattern,SATOperator> entry : _operatorMap.entrySet())
        {
            if (entry.getKey().matcher(content).matches())
            {
                // A matching line closes the previous chunk first and hands it on as not-last,
                // then starts a new chunk.
                processPending(false);
                createPending(entry.getValue(), record);
                newChunk = true;
                break;
            }

        }

        // A line before any chunk start has nothing pending, so addToPending silently drops it.
        if (!newChunk)
        {
            // it's a continuation of the current pending operations
            addToPending(content);
        }

        // On the source's last message, the pending chunk is flushed flagged as last, including a
        // chunk begun by this very record.
        if (record.getSourceState().isLastMessage())
        {
            processPending(true);
        }
    }

    private void addToPending(String content)
    {
        if (_pendingLines != null)
        {
            _pendingLines._lines.add(content);
        }
    }

    private void createPending(SATOperator operator, SATRecord firstInChunk)
    {
        // A null operator leaves nothing pending; processPending has already cleared the old
        // chunk, so following lines are discarded until the next match.
        if (operator != null)
        {
            _pendingOperator = operator;
            _pendingLines = new MySATRecord(firstInChunk);
        }
    }

    private void processPending(boolean lastMessage)
        throws SATOperationException, SATResultException
    {
        if (_pendingOperator != null)
        {
            // The copied state of the chunk's first record is used, so the last-message flag is
            // rewritten to reflect the chunk rather than that first line.
            _pendingLines._sourceState.setLastMessage(lastMessage);
            _pendingOperator.process(_pendingLines);
        }

        // The pending state is always cleared, even when there was no operator, so a chunk is
        // never processed twice.
        _pendingOperator = null;
        _pendingLines = null;
    }

    @Override
    public void setResultHandler(SATOperator handler)
    {
        // Each operator gets the same handler, so results from every chunk type go to one place.
        for (SATOperator operator : _operatorMap.values())
        {
            if (operator != null)
            {
                operator.setResultHandler(handler);
            }
        }
    }

    @Override
    public final SATFlavor[] getSupportedFlavors()
    {
        return new SATFlavor[]{SATFlavor.TEXT};
    }

    /**
     * A SATRecord used to hold complete lines of text read from a log.
     * Supports only the same flavors as its parent ChunkedLinesSATOperator.
     */
    private class MySATRecord implements SATRecord
    {
        List<String> _lines;
        private final SimpleSourceState _sourceState;

        /**
         * Construct an instance with its first line
         *
         * @param firstRecordInChunk the first record in the chunk.
         */
        private MySATRecord(SATRecord firstRecordInChunk)
        {
            SATSourceState sourceStateFromRecord = firstRecordInChunk.getSourceState();
            // The state is copied so that setting the last-message flag does not alter the first
            // record's own state.
            _sourceState = SimpleSourceState.copyFrom(sourceStateFromRecord);
            _lines = new ArrayList<String>();
            _lines.add((String)firstRecordInChunk.getContent(SATFlavor.TEXT));
        }

        /**
         * The only supported flavor of a MySATRecord is the same one as its parent ChunkedLinesSATOperator
         * @return the supported flavors of {@link ChunkedLinesSATOperator#getSupportedFlavors()}
         */
        @Override
        public SATFlavor[] getSupportedFlavors()
        {
            return ChunkedLinesSATOperator.this.getSupportedFlavors();
        }

        /**
         * Get the content of this record
         * @param satFlavor the flavor of content requested.
         * @return all of the lines of this SATRecord joined together
         *         using the line separator of the parent ChunkedLinesSATOperator.
         * @throws IllegalArgumentException if satFlavor is not TEXT
         */
        @Override
        public Object getContent(SATFlavor satFlavor) throws IllegalArgumentException
        {
            if (satFlavor.equals(SATFlavor.TEXT))
            {
                // Lines are joined with the parent's separator, e.g. lines "a" and "b" with "\n"
                // give "a\nb".
                return StringUtils.join(_lines, _lineSeparator);
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public SATSourceState getSourceState()
        {
            return _sourceState;
        }

        /**
         * Since this SATRecord is a consolidation of many SATRecords, there is no such
         * thing as a "former record".
         * @return null
         */
        @Override
        public SATRecord getFormerRecord()
        {
            return null;
        }
    }
}

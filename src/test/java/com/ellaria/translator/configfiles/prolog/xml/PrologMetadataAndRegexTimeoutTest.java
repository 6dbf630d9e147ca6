/*
 * Checks two things. First, that a library prolog parsed from XML keeps its repeated metadata
 * properties, its pluggable constants, its description and its library build after being
 * serialized as a formatted fragment and parsed again. Second, that a matcher made with a timeout
 * stops a search that backtracks without end, while an ordinary pattern still matches. The outer
 * class's one-time setup runs before the nested classes' tests, so every parse and serialize below
 * finds its StAX factories already in TraceEnv.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;
import com.ellaria.translator.util.RegularExpressionUtils;
import com.zenvavio.environment.TraceEnv;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The library prolog's metadata, pluggable containers and library build (read and written as
 * Archive and RootContainerKeyAndVersionDetails do), and the regular expression timeout.
 */
class PrologMetadataAndRegexTimeoutTest {

    @BeforeAll
    static void installStaxFactories() {
        // The prolog parser and serializer take their StAX factories from the environment.
        TraceEnv.put( XMLInputFactory2.class, (XMLInputFactory2) XMLInputFactory2.newInstance() );
        TraceEnv.put( XMLOutputFactory2.class, (XMLOutputFactory2) XMLOutputFactory2.newInstance() );
    }

    @Nested
    class LibraryPrologMetadataAndPluggables {

        /**
         * Two Property elements share the name owner, so the test can check that duplicates are
         * not merged. The second PluggableConstant has no Description element.
         */
        private static final String PROLOG_XML =
                "<LibraryProlog>"
                + "<ProjectKey>com.example:rates</ProjectKey>"
                + "<Metadata>"
                + "<Property><Name>owner</Name><Value>team-a</Value></Property>"
                + "<Property><Name>owner</Name><Value>team-b</Value></Property>"
                + "</Metadata>"
                + "<LibraryName>Rates</LibraryName>"
                + "<Description>Rates library</Description>"
                + "<PluggableConstants>"
                + "<PluggableConstant><Name>rates</Name><Location>conf/rates.xml</Location>"
                + "<Description>Daily rates</Description></PluggableConstant>"
                + "<PluggableConstant><Name>codes</Name><Location>conf/codes.xml</Location></PluggableConstant>"
                + "</PluggableConstants>"
                + "</LibraryProlog>";

        @Test
        void metadataAndPluggablesSurviveParseSerializeParse() throws Exception {
            LibraryProlog parsed = new LibraryPrologParser().createLibraryProlog( PROLOG_XML );

            // Both properties of the same name are kept, in order; the pluggables keep their own
            // Name and Description apart from the prolog's.
            List<String> expectedMetadata = List.of( "owner=team-a", "owner=team-b" );
            // Each entry is name|location|description. The codes entry ends in "null" because
            // string concatenation of its absent description in pluggablesOf gives that text.
            List<String> expectedPluggables = List.of( "rates|conf/rates.xml|Daily rates", "codes|conf/codes.xml|null" );
            assertEquals( expectedMetadata, metadataOf( parsed ) );
            assertEquals( expectedPluggables, pluggablesOf( parsed ) );
            assertEquals( "Rates library", parsed.getDescription() );

            // Serializing and then parsing the serializer's own output shows that each element is
            // written back in a form the parser reads. The same expected lists are then checked
            // against the reparsed prolog.
            String xml = new LibraryPrologSerializer( XMLSerializerFormatType.FORMATTED_FRAGMENT ).serialize( parsed );
            LibraryProlog reparsed = new LibraryPrologParser().createLibraryProlog( xml );

            assertEquals( expectedMetadata, metadataOf( reparsed ) );
            assertEquals( expectedPluggables, pluggablesOf( reparsed ) );
            assertEquals( "Rates library", reparsed.getDescription() );
        }

        @Test
        void libraryBuildSurvivesParseSerializeParse() throws Exception {
            LibraryProlog parsed = new LibraryPrologParser().createLibraryProlog(
                    "<LibraryProlog><ProjectKey>com.example:rates</ProjectKey><LibraryBuild>42</LibraryBuild></LibraryProlog>" );

            String xml = new LibraryPrologSerializer( XMLSerializerFormatType.FORMATTED_FRAGMENT ).serialize( parsed );

            // The library build comes back as the string "42", not as a number.
            assertEquals( "42", new LibraryPrologParser().createLibraryProlog( xml ).getLibraryBuild() );
        }

        /**
         * Flattens each property to name=value in list order, so one list comparison checks
         * values, order and kept duplicates together.
         */
        private List<String> metadataOf( LibraryProlog lp ) {
            return lp.getMetadata().getMetadataPropertyList().stream()
                    .map( p -> p.getName() + "=" + p.getValue() )
                    .collect( Collectors.toList() );
        }

        /**
         * A pluggable with no description yields "null" in its third field.
         */
        private List<String> pluggablesOf( LibraryProlog lp ) {
            return lp.getPluggableList().stream()
                    .map( p -> p.getName() + "|" + p.getLocation() + "|" + p.getDescription() )
                    .collect( Collectors.toList() );
        }
    }

    @Nested
    class MatcherWithTimeout {

        @Test
        void runawayPatternIsStoppedOnceTheTimeoutHasPassed() {
            // Without a limit this search backtracks for minutes.
            Pattern runaway = Pattern.compile( "(.*a){12}b" );
            // The input is forty a characters with no b, so the pattern can never match. The
            // twelve repeated .* groups make the engine try a very large number of ways to split
            // the input before it gives up.
            Matcher matcher = RegularExpressionUtils.createMatcherWithTimeout( "a".repeat( 40 ), runaway, 100 );

            // The five-second preemptive limit fails the test instead of letting it hang if the
            // matcher's own timeout is not enforced. The expected result is an
            // IllegalStateException thrown from find.
            assertTimeoutPreemptively( Duration.ofSeconds( 5 ),
                    () -> assertThrows( IllegalStateException.class, matcher::find ) );
        }

        @Test
        void patternWithinTheTimeoutMatchesAsUsual() {
            Matcher matcher = RegularExpressionUtils.createMatcherWithTimeout(
                    "ns:Doc/ns:Id", Pattern.compile( "[A-Za-z\\d]+?:" ), 1000 );
            // The reluctant class matches each prefix up to its colon: "ns:" before Doc and again
            // before Id. Removing both turns "ns:Doc/ns:Id" into "Doc/Id".
            assertEquals( "Doc/Id", matcher.replaceAll( "" ) );
        }
    }
}

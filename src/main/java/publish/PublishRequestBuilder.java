/*
 * Turns an uncompiled web query configuration, its compiled form and optional credentials into a
 * publish request or a data view. buildPublishRequest keeps the uncompiled configuration as JSON
 * in the UI data. It fills a connector version with test queries, the compiled runtime
 * configuration and an input/output schema. buildSchema is shared by the request and the data
 * view; its inputs depend on the mode, and credential inputs are appended when login is required.
 * In connector mode, tests and view results come from query examples; other modes first turn page
 * examples into single-page queries.
 */
package publish;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.data.Query;
import com.syvifen.data.TestQuery;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.WebQueryConfiguration;

import app.json.JsonCodec;
import app.codec.ByteSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("rawtypes")
public class PublishRequestBuilder {
  public static PublishRequest buildPublishRequest(final WebQueryUncompiledConfiguration uncompiledConfiguration,
                                                   final WebQueryConfiguration compiledConfiguration,
                                                   final Credentials credentials) {
    PublishRequest pr = new PublishRequest();
    pr.setBasedOnPublishRequestGuid(uncompiledConfiguration.getBasedOnGuid());
    pr.setForkedFromConnectorGuid(uncompiledConfiguration.getForkedFromConnectorGuid());
    pr.setUiData(new PublishRequest.UIData());
    // The uncompiled configuration is stored as JSON bytes for the UI, while the compiled one
    // becomes the runtime configuration.
    pr.getUiData().setData(new ByteSequence(serializeConfiguration(uncompiledConfiguration)));
    ConnectorVersion cv = new ConnectorVersion();
    pr.setConnectorVersion(cv);
    cv.setTests(buildTests(uncompiledConfiguration));
    ConnectorVersion.ConnectorVersionRuntimeConfiguration runtime = new ConnectorVersion.ConnectorVersionRuntimeConfiguration();
    runtime.setConfiguration(compiledConfiguration);
    cv.setRuntimeConfiguration(runtime);
    // Credentials are passed along so that username and password inputs can be added to the
    // schema.
    cv.setSchema(buildSchema(uncompiledConfiguration, credentials));

    return pr;
  }

  public static byte[] serializeConfiguration(WebQueryUncompiledConfiguration configuration) {
    return new ByteSequence(new JsonCodec().toBytes(configuration)).toByteArray();
  }

  public static ConnectorVersion.Schema buildSchema(WebQueryUncompiledConfiguration uncompiledConfiguration,
                                                    Credentials credentials) {
    ConnectorVersion.Schema schema = new ConnectorVersion.Schema();

    // build output properties
    List<ConnectorVersion.IO> outputProperties = new ArrayList<ConnectorVersion.IO>();
    ResultField[] resultFields = uncompiledConfiguration.getResultFields().toArray(new ResultField[0]);
    int fieldCount = resultFields.length;

    for(int i = 0; i < fieldCount; ++i) {
      ResultField field = resultFields[i];
      // Result fields without a property are left out of the outputs. A type string that names no
      // DataType.Type constant makes valueOf throw IllegalArgumentException.
      if(field.getProperty() != null) {
        ConnectorVersion.IO io = new ConnectorVersion.IO();
        io.setName(field.getProperty());
        io.setType(DataType.Type.valueOf(field.getType()));
        outputProperties.add(io);
      }
    }

    schema.setOutputProperties(outputProperties);

    // build input properties
    if(uncompiledConfiguration.getMode() == Mode.CONNECTOR) {
      // Connector mode derives its inputs from URL pattern fields or browser actions.
      schema.setInputProperties(buildInputProperties(uncompiledConfiguration));
    } else {
      // Other modes take one URL input named webpage/url. Its default is the configured URL, or
      // the first page example's URL when that is null. A default is set only when a non-null
      // first page example exists and the chosen URL is non-null.
      ConnectorVersion.IO io = new ConnectorVersion.IO("webpage/url", DataType.Type.URL, null, null);
      if(uncompiledConfiguration.getPageExamples() != null && uncompiledConfiguration.getPageExamples().size() > 0 && uncompiledConfiguration.getPageExamples().get(0) != null) {
        String pageUrl = null;
        if(uncompiledConfiguration.getUrl() != null) {
          pageUrl = uncompiledConfiguration.getUrl();
        } else {
          pageUrl = uncompiledConfiguration.getPageExamples().get(0).getPageUrl();
        }

        if(pageUrl != null) {
          io.setDefaultValue(pageUrl);
        }
      }

      schema.setInputProperties(Collections.singletonList(io));
    }

    // Username and password inputs tagged with the credentials' domain are appended after the
    // existing inputs. This happens only when login is required and credentials are given, and
    // these are the only names PublishEncryptor accepts in a passphrase.
    if(requiresLogin(uncompiledConfiguration) && credentials != null) {
      ImmutableList credentialInputs = ImmutableList.of(new ConnectorVersion.IO("username", DataType.Type.STRING, null, credentials.getDomain()), new ConnectorVersion.IO("password", DataType.Type.STRING, null, credentials.getDomain()));
      ImmutableList.Builder builder = ImmutableList.builder();
      builder.addAll(schema.getInputProperties());
      builder.addAll(credentialInputs);
      schema.setInputProperties(builder.build());
    }

    return schema;
  }

  private static List<ConnectorVersion.IO> buildInputProperties(WebQueryUncompiledConfiguration config) {
    // Collecting into a HashSet drops entries that IO considers equal. The returned list follows
    // the set's iteration order rather than the order of the fields or actions.
    HashSet inputProperties = new HashSet();
    ResultField[] patternFields;
    int count;
    int i;
    ResultField field;
    // URL-pattern configurations take inputs from pattern fields that have a property; the others
    // take them from browser actions that declare an input.
    if(config.isUrlPattern()) {
      patternFields = config.getUrlPatternFields().toArray(new ResultField[0]);
      count = patternFields.length;

      for(i = 0; i < count; ++i) {
        field = patternFields[i];
        if(field.getProperty() != null) {
          ConnectorVersion.IO io = new ConnectorVersion.IO();
          io.setName(field.getProperty());
          io.setType(DataType.Type.valueOf(field.getType()));
          inputProperties.add(io);
        }
      }
    } else {
      UncompiledWebQueryBrowserAction[] actions = config.getBrowserActions().toArray(new UncompiledWebQueryBrowserAction[0]);
      count = actions.length;

      for(i = 0; i < count; ++i) {
        UncompiledWebQueryBrowserAction action = actions[i];
        if(action.getInput() != null) {
          ConnectorVersion.IO io = new ConnectorVersion.IO();
          io.setName(action.getInput());
          io.setType(DataType.Type.valueOf(action.getInputType()));
          inputProperties.add(io);
        }
      }
    }

    return new ArrayList(inputProperties);
  }

  private static List<QueryExample> copyExamples(List<QueryExample> examples) {
    // Lists.transform returns a lazy view, so apply runs on every access and yields a fresh deep
    // copy each time. The copies have their page sources cleared while the original examples keep
    // theirs.
    return Lists.transform(examples, new Function<QueryExample, QueryExample>() {
      @Override
      public QueryExample apply(QueryExample queryExample) {
        queryExample = new JsonCodec().deepCopy(queryExample);
        List<Page> pages = queryExample.getPages();
        Iterator<Page> iterator = pages.iterator();

        while(iterator.hasNext()) {
          Page page = iterator.next();
          page.setSource(null);
        }

        return queryExample;
      }
    });
  }

  /**
   * Builds one result per example, whose query holds the example's input and the single connector
   * GUID. With hidePages set, the result gets an empty page list. Otherwise it shares the
   * example's page list and stamps each page with the GUID; buildDataView passes deep copies here,
   * so the configuration's own pages are left unchanged.
   */
  private static void addResults(UUID connectorGuid, List<DataView.QueryResult> target, List<QueryExample> source, boolean hidePages) {
    if(source != null) {
      Iterator<QueryExample> iterator = source.iterator();

      while(iterator.hasNext()) {
        QueryExample example = iterator.next();
        DataView.QueryResult result = new DataView.QueryResult();
        if(!hidePages) {
          result.setPages(example.getPages());
          Iterator<Page> pageIterator = example.getPages().iterator();

          while(pageIterator.hasNext()) {
            Page page = pageIterator.next();
            page.setConnectorGuid(connectorGuid);
          }
        } else {
          result.setPages(Collections.<Page>emptyList());
        }

        Query query = new Query();
        query.setInput(example.getQuery());
        query.setConnectorGuids(Arrays.asList(new UUID[]{connectorGuid}));
        result.setQuery(query);
        target.add(result);
      }

    }
  }

  private static List<QueryExample> pageExamplesToQueries(List<Page> pageExamples) {
    // Each page becomes a one-page example named by its title, with the query {webpage/url: page
    // URL}. This matches the single input buildSchema declares outside connector mode.
    List<QueryExample> queryExamples = Lists.transform(pageExamples, new Function<Page, QueryExample>() {
      @Override
      public QueryExample apply(Page page) {
        QueryExample example = new QueryExample();
        example.setName(page.getTitle());
        example.setPages(Collections.singletonList(page));
        example.setQuery(Collections.singletonMap("webpage/url", page.getPageUrl()));
        return example;
      }
    });
    return queryExamples;
  }

  private static void buildTestQueries(final List<TestQuery> dest,
                                       final List<QueryExample> source,
                                       final boolean forCheckingNewVersion) {
    // A null source adds no tests.
    if (source == null)
      return;


    // Each example needs a non-null page list, since its iterator, size and emptiness are all
    // read.
    for (final QueryExample example : source) {
      final TestQuery test = new TestQuery();
      test.setName(example.getName());
      int expectedFields = 0;

      // Expected fields sum the sizes of the non-null result maps on the first page only. For
      // example, a first page with result maps of 3 and 4 entries gives 7.
      for (final Page page : example.getPages()) {
        if (page != null && page.getResults() != null) {
          for (final Map results : page.getResults()) {
            if (results != null) {
              expectedFields += results.size();
            }
          }
        }
        // only the first page of each example is counted
        break;
      }

      test.setExpectedFields(expectedFields);
      // Expected pages is 1 when the example has any page and 0 otherwise.
      test.setExpectedPages(Math.min(1, example.getPages().size()));
      int expectedResults = 0;

      // Expected results counts the result maps on the first page, so 2 in the example above.
      for (final Page page : example.getPages()) {
        if (page.getResults() != null) {
          expectedResults += page.getResults().size();
        }
        // only the first page of each example is counted
        break;
      }

      test.setExpectedResults(expectedResults);
      // Total results are taken from the first page, or left null when there are no pages.
      test.setExpectedTotalResults(example.getPages().isEmpty() ? null : (example.getPages().get(0)).getTotalResults());
      test.setInput(example.getQuery());
      dest.add(test);
    }
  }

  private static ConnectorVersion.ConnectorVersionTests buildTests(WebQueryUncompiledConfiguration uncompiledConfiguration) {
    ConnectorVersion.ConnectorVersionTests tests = new ConnectorVersion.ConnectorVersionTests();
    ArrayList testQueries = new ArrayList();
    Mode mode = uncompiledConfiguration.getMode();
    // Connector mode tests multi examples, then single ones, and zero-result ones only when zero
    // mapping is on. Other modes test their page examples.
    if(mode == Mode.CONNECTOR) {
      buildTestQueries(testQueries, uncompiledConfiguration.getQueryExamples().getMulti(), false);
      buildTestQueries(testQueries, uncompiledConfiguration.getQueryExamples().getSingle(), false);
      if(uncompiledConfiguration.isZeroMapping()) {
        buildTestQueries(testQueries, uncompiledConfiguration.getQueryExamples().getZero(), false);
      }
    } else {
      buildTestQueries(testQueries, pageExamplesToQueries(uncompiledConfiguration.getPageExamples()), false);
    }

    tests.setTestQueries(testQueries);
    return tests;
  }

  public static DataView buildDataView(WebQueryUncompiledConfiguration uncompiledConfiguration,
                                       Credentials credentials) {
    // A null configuration yields a null view rather than an exception.
    if(uncompiledConfiguration == null) {
      return null;
    } else {
      DataView view = new DataView();
      List tiles = Lists.newArrayList();
      DataView.DataTile tile = new DataView.DataTile();
      // Any mode not handled in the switch leaves the tile STATIC.
      DataView.DataTileType type = DataView.DataTileType.STATIC;
      switch(uncompiledConfiguration.getMode()) {
        case CONNECTOR:
          type = DataView.DataTileType.CONNECTOR;
          break;
        case CRAWLER:
          type = DataView.DataTileType.CRAWLER;
          break;
        case EXTRACTOR:
          type = DataView.DataTileType.EXTRACTOR;
      }

      tile.setType(type);
      tile.setUnlocked(false);
      // The tile holds one schema, keyed by the configuration's connector GUID.
      tile.setSchemas(Collections.singletonMap(uncompiledConfiguration.getConnectorGuid(), buildSchema(uncompiledConfiguration, credentials)));
      ArrayList results = new ArrayList();
      // When login is required, results keep their queries but show no pages.
      boolean hidePages = requiresLogin(uncompiledConfiguration);
      // Connector mode shows only the multi query examples; other modes show page examples when a
      // list exists.
      if(uncompiledConfiguration.getMode() == Mode.CONNECTOR) {
        addResults(uncompiledConfiguration.getConnectorGuid(), results, copyExamples(uncompiledConfiguration.getQueryExamples().getMulti()), hidePages);
      } else if(uncompiledConfiguration.getPageExamples() != null) {
        addResults(uncompiledConfiguration.getConnectorGuid(), results, copyExamples(pageExamplesToQueries(uncompiledConfiguration.getPageExamples())), hidePages);
      }

      tile.setResults(results);
      tiles.add(tile);
      view.setTiles(tiles);
      return view;
    }
  }

  /**
   * Login counts as required only outside crawler mode and only when the login browser actions are
   * non-null and non-empty.
   */
  public static boolean requiresLogin(WebQueryUncompiledConfiguration uncompiledConfiguration) {
    return uncompiledConfiguration.getMode() != Mode.CRAWLER && uncompiledConfiguration.getLoginBrowserActions() != null && !uncompiledConfiguration.getLoginBrowserActions().isEmpty();
  }
}

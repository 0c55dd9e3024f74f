/*
 * Wraps an OpenSearch low-level RestClient to manage indexes, legacy templates and aliases, store,
 * fetch, delete, search, count and aggregate JSON documents, roll over aliases, and manage
 * snapshot repositories, all over plain HTTP requests built by hand. The ObjectMapper and
 * RestClientFactory are injected through setters, then start() must run to obtain the RestClient
 * that every request shares; stop() closes it. Each operation serializes its body with Jackson,
 * sends it through performRequest, which retries only refused connections, and then checks the
 * status code. ResponseException becomes ClientResponseException and other IOException becomes
 * ClientException; some lookups and deletes treat a 404 as "absent" instead of failing.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.persistence.index.search.Aggregation;
import com.pb.spectrum.api.persistence.index.search.AggregationsSearch;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.count.Count;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.document.DocumentAPI;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.AliasSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.IndexAPI;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.MappingSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.RolloverSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.TemplateSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.search.SearchAPI;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotAPI;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotRegistration;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotRepositoryState;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotState;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.ResponseException;
import org.opensearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single class behind the index, document, search and snapshot interfaces; the only mutable state
 * is the RestClient field, so all calls share one connection pool after start().
 */
public class Client implements IndexAPI, DocumentAPI, SearchAPI, SnapshotAPI
{
	private static final Logger logger = LoggerFactory.getLogger(Client.class);
    /**
     * Number of retries after the first attempt: performRequest throws on the 11th consecutive
     * ConnectException, so at most 11 attempts and 10 sleeps are made.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * Each retry adds retryCount times this value to a running delay, so the sleeps are 250, 750,
     * 1500, 2500 ms and so on up to 13750 ms on the tenth, 55 seconds in all.
     */
    private static final int TIME_MULTIPLIER = 250;

	private static final String PUT = "PUT";
	private static final String DELETE = "DELETE";
	private static final String HEAD = "HEAD";
	private static final String POST = "POST";
	private static final String GET = "GET";

	/**
	 * JSON field names read from OpenSearch responses, plus the refresh parameter name and value
	 * added to write requests.
	 */
	private static final String TOTAL = "total";
	private static final String HITS = "hits";
	private static final String SOURCE = "_source";
	private static final String REFRESH = "refresh";
	/**
	 * With refresh=wait_for the write call returns only once the change is visible to searches, at
	 * the cost of waiting for the next refresh.
	 */
	private static final String WAIT_FOR = "wait_for";
	private static final String RESPONSE_ITEMS = "items";
	private static final String RESPONSE_INDEX = "index";
	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_ERROR = "error";
	private static final String RESPONSE_REASON = "reason";
	
	private RestClientFactory restClientFactory;
	private ObjectMapper objectMapper;
	/**
	 * Null until start() runs; any request made before then fails with a NullPointerException
	 * inside performRequest.
	 */
	private RestClient restClient;

	public void setRestClientFactory(RestClientFactory restClientFactory)
	{
		this.restClientFactory = restClientFactory;
	}

	public void setObjectMapper(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}

	/**
	 * Requires setRestClientFactory to have been called first; calling start() again replaces the
	 * client without closing the old one.
	 */
	public void start() throws Exception
	{
		this.restClient = restClientFactory.getClient();
	}

	/**
	 * Does nothing when start() never ran, so it can be called on every shutdown path.
	 */
	public void stop() throws Exception
	{
		if (this.restClient != null)
		{
			this.restClient.close();
		}
	}

	/**
	 * Delegates with an empty MappingSettings, so the index gets the given shard and replica
	 * counts and no explicit field mappings.
	 */
	@Override
	public void createIndex(String indexName, int shards, int replicas)
	{
		createIndex(indexName, shards, replicas, new MappingSettings());
	}
	/**
	 * Creates an index whose settings carry at most one alias; with a null alias the body has no
	 * alias entry, and isWriteIndex is only used when an alias is given.
	 */
	public void createIndex(String name, String alias, boolean isWriteIndex) {
        assert(name != null) : "name cannot be null";
        try {
            IndexSettings settings = new IndexSettings();

            // Add the alias
            if (alias != null) {
                settings.addAlias(alias, new AliasSettings(isWriteIndex));
            }
            // Serialization can throw a Jackson exception, which is an IOException and is wrapped
            // as ClientException below.
            String body = objectMapper.writeValueAsString(settings);
            HttpEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            Request request = new Request(PUT, "/" + name);
            request.setEntity(entity);
            Response response = performRequest(request);

            // Covers non-2xx responses the client returns instead of throwing; thrown
            // ResponseExceptions are wrapped separately.
            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while creating index: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        }
        catch (IOException e)
        {
            throw new ClientException(e);
        }
    }
	/**
	 * Full form used by the three-argument overload; shard count, replica count and mappings all
	 * go into one PUT /{index} body.
	 */
	@Override
    public void createIndex(String indexName, int shards, int replicas, MappingSettings mappings)
    {
        assert (indexName != null) : "indexName cannot be null";
        try
        {
            IndexSettings settings = new IndexSettings(shards, replicas, mappings);
            String body = objectMapper.writeValueAsString(settings);
            HttpEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            Request request = new Request(PUT, "/" + indexName);
            request.setEntity(entity);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while creating index: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        }
        catch (IOException e)
        {
            throw new ClientException(e);
        }
    }
	
	/**
	 * Stores a legacy index template under /_template/{name}; the serialized TemplateSettings
	 * supply the patterns and settings it applies to new indexes.
	 */
	public void createTemplate(String name, TemplateSettings settings)
	{
	    assert (name != null) : "name cannot be null";
		try {
			String body = objectMapper.writeValueAsString(settings);
            HttpEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            Request request = new Request(PUT, "/_template/" + name);
            request.setEntity(entity);
			Response response = performRequest(request);

			int code = response.getStatusLine().getStatusCode();
			if ((code < 200) || (code > 299))
			{
				throw new ClientException("Exception while creating template: " +
						response.getStatusLine().getStatusCode() + " - " +
						response.getStatusLine().getReasonPhrase());
			}
		} catch (ResponseException e) {
		    throw new ClientResponseException(e);
		}
		catch (IOException e)
		{
			throw new ClientException(e);
		}
	}

	/**
	 * Sends the MappingSettings to PUT /{index}/_mapping, which adds fields to an existing index;
	 * unlike createIndex, no shard or replica settings are sent.
	 */
	@Override
	public void updateMapping(String indexName, MappingSettings mappings) 
	{
	    assert (indexName != null) : "indexName cannot be null";
		try
		{
			HttpEntity entity =  new StringEntity(objectMapper.writeValueAsString(mappings), ContentType.APPLICATION_JSON);
			Request request = new Request(PUT, "/" + indexName + "/_mapping");
			request.setEntity(entity);
			Response response = performRequest(request);

			int code = response.getStatusLine().getStatusCode();
			if ((code < 200) || (code > 299))
			{
				throw new ClientException("Exception while updating index mappings: " +
						response.getStatusLine().getStatusCode() + " - " +
						response.getStatusLine().getReasonPhrase());
			}
		} catch (ResponseException e) {
		    throw new ClientResponseException(e);
		}
		catch (IOException e)
		{
			throw new ClientException(e);
		}
	}

	/**
	 * No body is serialized, so the only checked exception possible is ResponseException; other
	 * I/O failures are already turned into ClientException by performRequest.
	 */
	@Override
	public void deleteIndex(String indexName)
	{
	    assert (indexName != null) : "indexName cannot be null";
		try
		{
			Request request = new Request(DELETE, "/" + indexName);
			Response response = performRequest(request);

			int code = response.getStatusLine().getStatusCode();
			if ((code < 200) || (code > 299))
			{
				throw new ClientException("Exception while deleting index: " +
						response.getStatusLine().getStatusCode() + " - " +
						response.getStatusLine().getReasonPhrase());
			}
		} catch (ResponseException e) {
            throw new ClientResponseException(e);
        }
	}
	
	/**
	 * Removes a legacy template; unlike delete(), a missing template is not tolerated and surfaces
	 * as an error.
	 */
	public void deleteTemplate(String name)
    {
	    assert (name != null) : "name cannot be null";
        try
        {
            Request request = new Request(DELETE, "/_template/" + name);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while deleting index: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        }
    }

	/**
	 * HEAD request: a 2xx status gives true and 404 gives false, while any other returned status,
	 * for example 500, raises ClientException.
	 */
	@Override
	public boolean indexExists(String indexName)
	{
	    assert (indexName != null) : "indexName cannot be null";
		try
		{
			Request request = new Request(HEAD, "/" + indexName);
			Response response = performRequest(request);

			int code = response.getStatusLine().getStatusCode();
			if (((code < 200) || (code > 299)) && (code != 404))
			{
				throw new ClientException("Exception while checking for index: " +
						response.getStatusLine().getStatusCode() + " - " +
						response.getStatusLine().getReasonPhrase());
			}
			return (code != 404);
		} catch (ResponseException e) {
		    throw new ClientResponseException(e);
		}
	}

	/**
	 * Same HEAD-based existence check as indexExists, against the template endpoint.
	 */
	public boolean templateExists(String name)
    {
        assert (name != null) : "name cannot be null";
        try
        {
            Request request = new Request(HEAD, "/_template/" + name);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if (((code < 200) || (code > 299)) && (code != 404))
            {
                throw new ClientException("Exception while checking for template: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
            return (code != 404);
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        }
    }

	/**
	 * POST to /{index}/_doc/{id} writes the document under that id, replacing any document already
	 * stored with it; the id is URL-encoded so characters such as spaces or slashes stay inside
	 * one path segment.
	 */
	@Override
	public void persist(String indexName, Object id, Object entity, boolean waitForIndexing)
	{
	    try
	    {
            logger.debug("persist({}, {}, ...)", indexName, id);
            String requestBody = objectMapper.writeValueAsString(entity);
            HttpEntity httpEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
            // A null id encodes to an empty string, leaving the path ending in "/_doc/".
            String endpoint = "/" + indexName + "/_doc/" + encodeUrl(id);
            Request request = new Request(POST, endpoint);
            if (waitForIndexing)
            {
            	request.addParameter(REFRESH, WAIT_FOR);
            }
            request.setEntity(httpEntity);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while persisting entity: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        }
	    catch (ResponseException e)
	    {
	        throw new ClientResponseException(e);
	    }
        catch (IOException e)
        {
            throw new ClientException(e);
        }
	}

	/**
	 * Bulk write: element x of each of the three lists forms one index action, so the lists must
	 * be parallel and of equal length; a null id throws NullPointerException while the body is
	 * built.
	 */
	public void persist(List<String> indexNames, List<Object> ids, List<Object> entities, boolean waitForIndexing)
	{
	    StringBuilder body = new StringBuilder();

	    try
		{
	        // The IllegalArgumentException is not caught by the handlers below and reaches the
	        // caller directly.
	        if ((indexNames.size() != entities.size()) || (indexNames.size() != ids.size()))
	        {
	            throw new IllegalArgumentException("Number of index names (" + indexNames.size() +") does not match number of entities (" + entities.size() + ") or number of ids (" + ids.size() + ")");
	        }
            logger.debug("bulk persist {} items", entities.size());
            for (int x = 0; x < indexNames.size(); x++)
            {
                // The bulk format is newline-delimited, one JSON object per line, so any raw line
                // breaks a pretty-printing mapper adds must be flattened; line breaks inside
                // string values are already escaped by Jackson and are unaffected.
                String recordJson = objectMapper.writeValueAsString(entities.get(x));
                recordJson = recordJson.replace('\n', ' ');
                recordJson = recordJson.replace('\r', ' ');
                // Produces an action line such as {"index":{"_index":"logs","_id":"42"}}, which
                // must precede the document line it applies to.
                String recordDef = createBulkOperation("index", indexNames.get(x), ids.get(x).toString());

                // Every line, including the last document line, ends with a line break, which the
                // bulk endpoint requires after the final line.
                body.append(recordDef).append("\r\n");
                body.append(recordJson).append("\r\n");
            }

            HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
            String endpoint = "/_bulk";
            Request request = new Request(POST, endpoint);
            if (waitForIndexing)
            {
            	request.addParameter(REFRESH, WAIT_FOR);
            }
            request.setEntity(httpEntity);
    		Response response = performRequest(request);

    		int code = response.getStatusLine().getStatusCode();
    		if ((code < 200) || (code > 299))
    		{
    		    // Logs the whole bulk body, which can be large and contains every document sent.
    		    logger.error("Error with request: {}", body.toString());
    			throw new ClientException("Exception while persisting entities: " +
    					response.getStatusLine().getStatusCode() + " - " +
    					response.getStatusLine().getReasonPhrase());
    		}

    		// A bulk call returns a 2xx status even when single items fail, so the per-item
    		// statuses in the body must be checked separately.
    		checkForBulkOperationError(response);
	    }
	    catch (ResponseException e)
	    {
	        logger.error("Error with request: {} body: {}", e.toString(), body.toString());
	        throw new ClientResponseException(e);
	    }
        catch (IOException e)
        {
            throw new ClientException(e);
        }
	}

	/**
	 * Reads the whole bulk response and throws ClientException for the first "index" item whose
	 * status is outside 2xx, naming the item's index and the error reason; items with no "index"
	 * or "status" entry are skipped.
	 */
	private void checkForBulkOperationError(Response response) throws IOException {

        // Consumes the response entity stream, so the body cannot be read again afterwards.
        try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8")))
        {
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            // readLine drops line breaks, which is harmless because the JSON is parsed from the
            // joined text.
            while ((inputStr = streamReader.readLine()) != null)
            {
                responseStrBuilder.append(inputStr);
            }

            JSONObject jsonObject = new JSONObject(responseStrBuilder.toString());
            if (jsonObject.has(RESPONSE_ITEMS))
            {
                JSONArray items = (JSONArray) jsonObject.get(RESPONSE_ITEMS);
                for (int i = 0; i < items.length(); i++)
                {
                    // jsonObject is reused as a cursor: item, then its "index" object, then the
                    // "error" object.
                    jsonObject = items.getJSONObject(i);
                    if (jsonObject.has(RESPONSE_INDEX))
                    {
                        jsonObject = (JSONObject) jsonObject.get(RESPONSE_INDEX);

                        String indexName = (String) jsonObject.get("_index");
                        if (jsonObject.has(RESPONSE_STATUS))
                        {
                            // org.json yields an Integer for a small numeric value, which the cast
                            // relies on.
                            int code = (Integer) jsonObject.get(RESPONSE_STATUS);

                            if ((code < 200) || (code > 299))
                            {
                                jsonObject = (JSONObject) jsonObject.get(RESPONSE_ERROR);
                                String errorMessage = (String) jsonObject.get(RESPONSE_REASON);

                                throw new ClientException("Exception while persisting entities (" + indexName + "): " +
                                        code + " - " + errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Builds a one-line action header for the bulk body; the resulting string contains no line
	 * breaks.
	 */
	private String createBulkOperation(final String action, final String index, final String id)
	{
	    return new JSONObject().put(action, new JSONObject().put("_index", index).put("_id", id)).toString();
	}

	/**
	 * Deleting a missing document is not an error: a 404 returns quietly whether the client hands
	 * it back as a response or throws it.
	 */
	@Override
	public void delete(String indexName, Object id, boolean waitForIndexing)
	{
		try
		{
	        logger.debug("delete({}, {})", indexName, id);
	        String endpoint = "/" + indexName + "/_doc/" + encodeUrl(id);
			Request request = new Request(DELETE, endpoint);
			if (waitForIndexing)
            {
            	request.addParameter(REFRESH, WAIT_FOR);
            }

			Response response = performRequest(request);

			int code = response.getStatusLine().getStatusCode();
			if (code == 404)
			{
				return;
			}
			if ((code < 200) || (code > 299))
			{
				throw new ClientException("Exception while deleting entity: " +
						response.getStatusLine().getStatusCode() + " - " +
						response.getStatusLine().getReasonPhrase());
			}
		} catch (ResponseException e) {
		    // Detects the 404 by the text of the exception message instead of its status code,
		    // unlike find().
		    if (e.getMessage().contains("404 Not Found"))
		    {
		        return;
		    }
            throw new ClientResponseException(e);
        } catch (UnsupportedEncodingException e) {
            throw new ClientException(e);
        }
	}

	/**
	 * Deletes every document matching the search's query and returns the server's "deleted" count;
	 * the passed Search is modified, as from and size are set to -1 before it is serialized.
	 */
	@Override
	public int delete(String indexName, Search search, boolean refreshIndex)
	{
	    try
        {
	        search.setFrom(-1L);
	        search.setSize(-1L);
	        logger.debug("delete({}, {})", indexName, search);
	        // conflicts=proceed makes the server count version conflicts and keep going instead of
	        // aborting the whole delete.
	        String endpoint = "/" + indexName + "/_delete_by_query?conflicts=proceed";
	        String requestBody = objectMapper.writeValueAsString(search);
	        HttpEntity httpEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
	        Request request = new Request(POST, endpoint);

	        if (refreshIndex)
	        {
	            // refresh=true refreshes the affected shards once the delete finishes, so later
	            // searches no longer see the removed documents.
	            request.addParameter(REFRESH, Boolean.toString(true));
	        }

	        request.setEntity(httpEntity);
	        Response response = performRequest(request);

	        int code = response.getStatusLine().getStatusCode();
	        // A missing index gives 0 deleted instead of an error.
	        if (code == 404)
	        {
	            return 0;
	        }
	        if ((code < 200) || (code > 299))
	        {
	            throw new ClientException("Exception while deleting entity: " +
	                    response.getStatusLine().getStatusCode() + " - " +
	                    response.getStatusLine().getReasonPhrase());
	        }

	        InputStream inputStream = response.getEntity().getContent();
	        JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);

	        int deletedCount = 0;
	        // A response without "deleted" leaves the count at 0; a count too large for an int
	        // makes Integer.valueOf throw NumberFormatException.
	        if (jsonNode.has("deleted"))
	        {
	            String deletedCountStr = jsonNode.get("deleted").asText();
	            deletedCount = Integer.valueOf(deletedCountStr);
	        }
	        return deletedCount;
        }
	    catch (ResponseException e) {
	        if (e.getMessage().contains("404 Not Found"))
	        {
	            return 0;
            }
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
	}

	/**
	 * Fetches one document by id and maps its "_source" to indexType; a missing document or index
	 * gives null, as does a response without "_source".
	 */
	@Override
	public <T> T find(String indexName, Object id, Class<T> indexType)
	{
		try
		{
		    Request request = new Request(GET, "/" + indexName + "/_doc/" + encodeUrl(id));
			Response response = performRequest(request);

			int code = response.getStatusLine().getStatusCode();
			if (code == 404)
			{
				return null;
			}
			if ((code < 200) || (code > 299))
			{
				throw new ClientException("Exception while finding entity: /" + indexName + "/" + id + " - " +
						response.getStatusLine().getStatusCode() + " - " +
						response.getStatusLine().getReasonPhrase());
			}

			InputStream inputStream = response.getEntity().getContent();
			JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
			JsonNode sourceNode = jsonNode.get(SOURCE);
			return (sourceNode != null) ? objectMapper.treeToValue(sourceNode, indexType) : null;

		} catch (ResponseException e) {
			// Checks the status on the thrown exception's response, so a thrown 404 also maps to
			// null.
			if(e.getResponse().getStatusLine().getStatusCode() == 404)
            {
                return null;
            }
            throw new ClientResponseException(e);
        } catch (IOException e) {
			throw new ClientException(e);
		}
	}

    /**
     * Runs the search and maps the "_source" of each returned hit to indexType, in the order the
     * server returned them; zero hits give an empty list.
     */
    @Override
	public <T> List<T> search(String indexName, Search search, Class<T> indexType)
	{
		try
		{
		    JsonNode jsonNode = runSearch(indexName, search);
		    // The total is only logged; it can exceed the list size because the server returns
		    // only one page of hits.
		    long total = getHits(jsonNode);
			logger.debug("Found {} instances", total);

			List<T> results = new ArrayList<>();

			JsonNode hitsNode = jsonNode.get(HITS);
			ArrayNode hitsList = (ArrayNode)hitsNode.get(HITS);
			for(JsonNode hitNode : hitsList)
			{
				JsonNode sourceNode = hitNode.get(SOURCE);
				T instance = objectMapper.treeToValue(sourceNode, indexType);
				results.add(instance);
			}
			return results;
		} catch (IOException e) {
			throw new ClientException(e);
		}
	}

	/**
	 * Uses only the query of the Search; its paging and other fields are ignored by the count
	 * request.
	 */
	@Deprecated
    public long count(String indexName, Search search)
    {
        long total = runCount(indexName, new Count(search.getQuery()));
        logger.debug("Found {} instances", total);
        return total;
    }

	/**
	 * Sends the query to /{index}/_count and returns the server's match count.
	 */
	public long count(String indexName, Query query)
    {
        long total = runCount(indexName, new Count(query));
        logger.debug("Found {} instances", total);
        return total;
    }
	
    /**
     * Results are returned through the argument: each named Aggregation in the map gets its
     * matching node from the response's "aggregations" object, or null if the response has no
     * entry of that name.
     */
    public void aggregate(String indexName, AggregationsSearch aggregations)
    {
        try {
            String requestBody = objectMapper.writeValueAsString(aggregations);
            logger.debug("REQUEST(aggregate): {}", requestBody);
            HttpEntity httpEntity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
            // A GET with a body; the low-level client sends the entity regardless of the method.
            Request request = new Request(GET, "/" + indexName + "/_search");
            request.setEntity(httpEntity);
            Response response = performRequest(request);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            logger.debug("RESPONSE(aggregate): {}", jsonNode);
            JsonNode aggregationsNode = jsonNode.get("aggregations");
            Map<String, Aggregation> aggregationMap = aggregations.getAggs();
            for(String aggregationName : aggregationMap.keySet())
            {
                Aggregation agg = aggregationMap.get(aggregationName);
                JsonNode aggNode = aggregationsNode.get(aggregationName);
                agg.setResult(aggNode);
            }

        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Lets the server name the new index by incrementing the numeric suffix of the current one.
     */
    public boolean rollover(String alias, RolloverSettings settings)
    {
        return rollover(alias, null, settings);
    }
    
    /**
     * Rolls the alias over to a new write index when the conditions in settings are met,
     * optionally naming the new index; returns whether a rollover actually happened.
     */
    public boolean rollover(String alias, String newIndexName, RolloverSettings settings)
    {
        try {
            String requestBody = objectMapper.writeValueAsString(settings);
            logger.debug("REQUEST(rollover): {}", requestBody);
            HttpEntity httpEntity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
            Request request = new Request(POST, "/" + alias + "/_rollover" + ((newIndexName != null) ? "/" + newIndexName : ""));
            request.setEntity(httpEntity);
            Response response = performRequest(request);
            
            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while rolling over index: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }

            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            logger.debug("RESPONSE(rollover): {}", jsonNode);
            // toString on a boolean node gives "true" or "false", which Boolean.valueOf turns into
            // the result; the index names keep their JSON quotes and are only logged.
            String rolledOver = jsonNode.get("rolled_over").toString();
            String createdIndexName = jsonNode.get("new_index").toString();
            String oldIndexName = jsonNode.get("old_index").toString();
            
            logger.debug("RolledOver: {} from {} to {}", rolledOver, oldIndexName, createdIndexName);
            return Boolean.valueOf(rolledOver);
            
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Registers or replaces a snapshot repository under the given name, with the repository type,
     * compression flag and filesystem location serialized from SnapshotRegistration.
     */
    @Override
	public void registerSnapshotRepository(String name, Path location, boolean compress, SnapshotType type)
	{
        try {
            SnapshotRegistration reg = new SnapshotRegistration(type, compress, location);
            String body = objectMapper.writeValueAsString(reg);
            
            HttpEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            Request request = new Request(PUT, "/_snapshot/" + name);
            request.setEntity(entity);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while registering snapshot repository: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
	}

	/**
	 * Removing a repository that does not exist is not an error; a 404 returns quietly in both the
	 * returned and the thrown case.
	 */
	@Override
	public void unregisterSnapshotRepository(String name)
	{
        try
        {
            logger.debug("unregister snapshot({})", name);
            String endpoint = "/_snapshot/" + name;
            Request request = new Request(DELETE, endpoint);

            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if (code == 404)
            {
                return;
            }
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while unregistering snapshot: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            if (e.getMessage().contains("404 Not Found"))
            {
                return;
            }
            throw new ClientResponseException(e);
        }
	}

	/**
	 * Returns the repository definition as a raw JSON string, or null when no repository has that
	 * name.
	 */
	@Override
	public String getSnapshotRepository(String name) {
        try
        {
            logger.debug("unregister snapshot({})", name);
            String endpoint = "/_snapshot/" + name;
            Request request = new Request(GET, endpoint);

            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if (code == 404)
            {
                return null;
            }
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while unregistering snapshot: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }

            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            return jsonNode.toString();
        } catch (ResponseException e) {
            if (e.getMessage().contains("404 Not Found"))
            {
                return null;
            }
            throw new ClientResponseException(e);
        } catch (IOException e) {
		    throw new ClientException(e);
        }
	}

	/**
	 * Starts a snapshot in the repository and returns the snapshot name read from the response's
	 * snapshot.snapshot field; the name is placed in the path without URL-encoding.
	 */
	@Override
	public String generateSnapshot(String name, String snapshotNamePattern, boolean waitForCompletion)
	{
        try
        {
            String endpoint = "/_snapshot/" + name + "/" + snapshotNamePattern;
            if (waitForCompletion)
            {
                endpoint += "?wait_for_completion=true";
            }
            // Includes every index except those matching the names prefixed with "-", leaves out
            // the cluster's global state, and skips indices that are missing or closed instead of
            // failing.
            HttpEntity entity = new NStringEntity("{\"indices\":\"*,-.opendistro_security,-security-auditlog-*\",\"include_global_state\":false,\"ignore_unavailable\":true}", ContentType.APPLICATION_JSON);
            Request request = new Request(PUT, endpoint);
            request.setEntity(entity);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while generating snapshot: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }

            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            return jsonNode.get("snapshot").get("snapshot").asText();
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
	}

	/**
	 * Deletes one snapshot; a 404 for a missing snapshot or repository is ignored, and any other
	 * failure is raised.
	 */
	@Override
	public void deleteSnapshot(String name, String snapshotName)
	{
        try
        {
            String endpoint = "/_snapshot/" + name + "/" + snapshotName;
            Request request = new Request(DELETE, endpoint);

            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                if (code != 404) {
                    throw new ClientException("Exception while generating snapshot: " +
                            response.getStatusLine().getStatusCode() + " - " +
                            response.getStatusLine().getReasonPhrase());
                }
            }
        } catch (ResponseException e) {
            if (!e.getMessage().contains("404 Not Found"))
            {
                throw new ClientResponseException(e);
            }
        }
	}

	/**
	 * Restores indices from a snapshot, optionally blocking until the restore finishes; unlike
	 * deleteSnapshot, a 404 is raised as an error.
	 */
	@Override
	public void restoreSnapshot(String name, String snapshotName, boolean waitForCompletion)
	{
        try
        {
            String endpoint = "/_snapshot/" + name + "/" + snapshotName + "/_restore";
            if (waitForCompletion)
            {
                endpoint += "?wait_for_completion=true";
            }
            // Restores every index except the excluded patterns, without global state or aliases,
            // and requires every shard to be available. Restored indices get
            // index.blocks.read_only set to false and keep the cluster's current refresh interval.
            // A name matching the rename pattern gains the "restored-" prefix; for example
            // security-auditlog-a becomes restored-security-auditlog-a.
            HttpEntity entity = new NStringEntity("{\"indices\":\"*,-.opendistro_security,-security-auditlog-*\",\"include_global_state\":false,\"ignore_unavailable\":true,\"rename_pattern\":\"security-auditlog(.+)\",\"rename_replacement\":\"restored-security-auditlog$1\",\"partial\": false, \"include_aliases\": false,\"index_settings\": {\"index.blocks.read_only\": false},\"ignore_index_settings\": [\"index.refresh_interval\"]}", ContentType.APPLICATION_JSON);
            Request request = new Request(POST, endpoint);
            request.setEntity(entity);
            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while restoring snapshot: " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        }
	}

    /**
     * A null snapshot name makes performGetSnapshotState query /_all, so the result lists every
     * snapshot in the repository.
     */
    @Override
    public SnapshotRepositoryState getSnapshotRepositoryState(String name)
    {
        return performGetSnapshotState(name, null);
    }

	/**
	 * Returns the _status response for one snapshot as raw JSON, giving per-shard progress, or
	 * null when the repository or snapshot is missing.
	 */
	@Override
	public String getSnapshotStatus(String name, String snapshotName)
	{
        try
        {
            String endpoint = "/_snapshot/" + name + "/" + snapshotName + "/_status";
            Request request = new Request(GET, endpoint);

            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if (code == 404)
            {
                return null;
            }
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while getting status on snapshot : " + name + " - " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }

            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            return jsonNode.toString();
        } catch (ResponseException e) {
            if (e.getResponse().getStatusLine().getStatusCode() == 404)
            {
                return null;
            }
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
	}

    /**
     * Returns the first snapshot in the response, or null when the repository is missing or the
     * list is empty.
     */
    @Override
    public SnapshotState getSnapshotState(String name, String snapshotName)
    {
        SnapshotRepositoryState state = performGetSnapshotState(name, snapshotName);
        if ((state != null) && (state.getSnapshots() != null) && (!state.getSnapshots().isEmpty()))
        {
            return state.getSnapshots().stream().findFirst().get();
        }
        return null;
    }

    /**
     * Shared lookup: repository "backups" with snapshotName null queries /_snapshot/backups/_all,
     * and with "snap1" queries /_snapshot/backups/snap1; a 404 gives null and the body is mapped
     * onto SnapshotRepositoryState.
     */
    private SnapshotRepositoryState performGetSnapshotState(String name, String snapshotName)
    {
        try
        {
            String endpoint = "/_snapshot/" + name + ((snapshotName != null) ? "/" + snapshotName : "/_all");
            Request request = new Request(GET, endpoint);

            Response response = performRequest(request);

            int code = response.getStatusLine().getStatusCode();
            if (code == 404)
            {
                return null;
            }
            if ((code < 200) || (code > 299))
            {
                throw new ClientException("Exception while getting status on snapshot : " + name + " - " +
                        response.getStatusLine().getStatusCode() + " - " +
                        response.getStatusLine().getReasonPhrase());
            }

            InputStream inputStream = response.getEntity().getContent();
            return objectMapper.readValue(inputStream, SnapshotRepositoryState.class);
        } catch (ResponseException e) {
            if (e.getResponse().getStatusLine().getStatusCode() == 404)
            {
                return null;
            }
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

	/**
	 * Returns the raw response tree with no status check of its own; error statuses reach the
	 * caller only as ResponseException, which becomes ClientResponseException.
	 */
	private JsonNode runSearch(String indexName, Search search)
    {
        try
        {
            String requestBody = objectMapper.writeValueAsString(search);
            logger.debug("REQUEST(search): {}", requestBody);
            HttpEntity httpEntity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
            Request request = new Request(GET, "/" + indexName + "/_search");
            request.setEntity(httpEntity);
            Response response = performRequest(request);
            InputStream inputStream = response.getEntity().getContent();
            return objectMapper.readValue(inputStream, JsonNode.class);

        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

	/**
	 * Sends the Count body to /{index}/_count and returns its "count" field as a long.
	 */
	private long runCount(String indexName, Count count)
    {
        try
        {
            String requestBody = objectMapper.writeValueAsString(count);
            logger.debug("REQUEST(count): {}", requestBody);
            HttpEntity httpEntity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
            Request request = new Request(GET, "/" + indexName + "/_count");
            request.setEntity(httpEntity);
            Response response = performRequest(request);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            return jsonNode.get("count").asLong();

        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Reads hits.total.value, the object form of the total; a missing or JSON-null "hits" node
     * gives 0.
     */
    private int getHits(JsonNode jsonNode)
    {
        int hits = 0;
        JsonNode hitsNode = jsonNode.get(HITS);
        if(hitsNode != null && hitsNode != NullNode.getInstance())
        {
            hits = hitsNode.get(TOTAL).get("value").asInt();
        }
        return hits;
    }

    // Retries with a growing delay while the connection is refused
    private Response performRequest(Request request)
            throws ResponseException
    {
        // retryCount counts refused connections so far; waitTime is the running delay that each
        // retry makes longer.
        int retryCount = 0;
        long waitTime = 0;
        while (true)
        {
            try
            {
                logger.debug("Request: {}", request);
                return restClient.performRequest(request);
            }
            catch (ConnectException e)
            {
                // The post-increment compares the old value, so ten retries are allowed before the
                // eleventh failure throws ClientException.
                if (retryCount++ >= MAX_RETRIES)
                {
                    throw new ClientException(e);
                }
                // Example: the third refusal leaves retryCount at 3, so waitTime grows from 750 to
                // 1500 ms.
                waitTime += (retryCount * TIME_MULTIPLIER);
                try
                {
                    logger.warn("ConnectException: Retrying request in " + waitTime + "ms");
                    Thread.sleep(waitTime);
                }
                catch (InterruptedException e1)
                {
                    // Restores the interrupt flag and moves on to the next attempt without waiting
                    // out the rest of the delay.
                    Thread.currentThread().interrupt();
                }
            }
            catch (ResponseException e) {
                // Passed through unchanged so that callers can read the HTTP status from the error
                // response.
                throw e;
            }
            catch (IOException e)
            {
                logger.error("Error with request: {}, request: {}", e.toString(), request);
                throw new ClientException(e);
            }
        }
    }

    /**
     * URLEncoder form-encodes, turning spaces into "+", which a path would keep as a literal plus,
     * so "+" becomes "%20"; a literal plus in the id was already encoded as %2B. For example "a
     * b/c" becomes "a%20b%2Fc", and a null id becomes "".
     */
    private String encodeUrl(Object id) throws UnsupportedEncodingException {
	    return URLEncoder.encode(id != null ? id.toString() : "", "UTF-8").replace("+", "%20");
    }
}

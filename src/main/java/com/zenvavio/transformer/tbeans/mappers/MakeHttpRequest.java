package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.DynamicTestingNotAllowedException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.IntegerRange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MakeHttpRequest action executes an HTTP Request. The method to use and
 * the URL are set in the configuration. For POST, the Content type can be set,
 * text or binary. It can be set, but is not required, for the GET and PUT
 * methods. If the method is POST or PUT the action's input node must be
 * validated.
 * <P>
 * The action will attempt to convert a string output to the required DAD type
 * if necessary For binary output streams the output must be validated. An error
 * status code will throw a ForeseenRuntimeException.
 * <P>
 * Response headers are provided by a optional node spec, as are any request
 * headers, which are provided as name value pairs.
 * <P>
 * The URL will be subject to a malformed exception during the validation, and a
 * few other errors may be detected. However if issues occur in communication
 * with the URL during execution, there are many different well defined
 * exceptions that can be thrown.
 * <P>
 * By default the connections will be left open, however if a system property is
 * set, ALL connections will be closed upon exit.
 *
 */
public class MakeHttpRequest extends AER_Aware_ActionFunction {
	
	/**
	 * The system property that indicates that HTTPUrl connections should not be cached,
	 * and closed upon completion.
	 */
	private static final String DISCONNECT_PROPERTY = "com.zenvavio.transformer.httprequest.disconnect";

	private static final String REQUEST_PROPERTIES_PROPERTY = "RequestProperties";

	private static final String CONNECTION_TIMEOUT_PROPERTY = "ConnectionTimeout";
	
	private static final String READ_TIMEOUT_PROPERTY = "ReadTimeout";

	private static final String REQUEST_METHOD_PROPERTY = "RequestMethod";

	private static final String QUERY_PARAMETERS_PROPERTY = "QueryParameters";

	private static final String VARIABLE_HEADER_PROPERTY = "VariableHeader";

	private static final String CONTENT_TYPE_PROPERTY = "ContentType";
	
	private static final String PROCESSABLE_CODES_PROPERTY = "ProcessableStatusCodes";

	private static final String URL_PROPERTY = "URL";
	
	/*The additional Properties to be applied*/
	private LookupTable _additionalProps;
	private Integer _connectionTimeout;
	private Integer _readTimeout;
	private String _requestMethod;
	private NodeSpec _queryParams;
	private NodeSpec _variableHeader;
	private boolean _outputBinary;
	private String _contentType;
	private IntegerRange _codeRange;
	

	
	private static final Logger LOG = LoggerFactory.getLogger(MakeHttpRequest.class);
	
	/**
	 * Checks the following:
	 * <UL>
	 * <LI/>The input is either a string or binary.
	 * <LI/>The content type is not a text type if the input is binary.
	 * <LI/>The output is either a string or binary.
	 * <LI/>The content type does not specify the character set.
	 * <LI/>The URL is well formed.
	 * <LI/>The processable status codes form a valid range.
	 * </UL>
	 */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		NodeSpec ins = (NodeSpec) configuration.getPropertyValue("Input");
		NodeSpec ons = (NodeSpec) configuration.getPropertyValue("Output");
		String ct = (String)configuration.getPropertyValue(CONTENT_TYPE_PROPERTY);

		// Check for binary input
		if (ins != null) {
			// Only String and byte[] can be sent as a request body, so any other business object
			// class is rejected here rather than at run time.
			if (ins.dgetBusinessObjectClass() != String.class && ins.dgetBusinessObjectClass() != byte[].class) {
				configuration.setPropertyUnusable("Input", "Input must either be String or Binary");
			}
			// A 'text' content type with binary input is rejected because text bodies get
			// ";charset=utf-8" appended in doWork, which would not describe raw bytes.
			if (ins.dgetBusinessObjectClass() == byte[].class && ct != null && ct.toLowerCase().startsWith("text")) {
				configuration.setPropertyUnusable("Input", "For Binary Input the Content Type cannot be a 'text' type");
			}

		}
		if (ons != null && ons.dgetBusinessObjectClass() != String.class && ons.dgetBusinessObjectClass() != byte[].class) {
			configuration.setPropertyUnusable("Output", "Output must either be String or Binary");
		}
		
		// Check the character set is not set in the content type	
		if (ct != null && ct.toLowerCase().contains("charset")) {
			configuration.setPropertyUnusable(CONTENT_TYPE_PROPERTY, "The character set should not be specified on the content type");
		}
		// Is the URL malformed?
		NodeSpec url = (NodeSpec) configuration.getPropertyValue(URL_PROPERTY);
		// Only a literal URL can be checked here; a URL taken from a node is only checked when it
		// is built in doWork.
		if (url.getLiteral() != null) {
			try {
				new URL(url.getLiteral().toString());
			} catch (java.net.MalformedURLException ignore) {
				configuration.setPropertyUnusable(URL_PROPERTY, "The URL is malformed");
			}
		}
		
		// Check the processable status codes.
		String range=(String)configuration.getPropertyValue(PROCESSABLE_CODES_PROPERTY);
		// The same string is parsed again in setProperties, so a range that fails here would also
		// fail there.
		if (range != null) {
			try{
				new IntegerRange(range);
			} catch (IllegalArgumentException e) {
				configuration.setPropertyUnusable(PROCESSABLE_CODES_PROPERTY, e.getMessage());
			}
		}
	}

	/**
	 * Set the additional properties to be applied by the action.
	 */
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		_additionalProps = (LookupTable) properties.get(REQUEST_PROPERTIES_PROPERTY);
		_connectionTimeout = (Integer) properties.get(CONNECTION_TIMEOUT_PROPERTY);
		_readTimeout = (Integer) properties.get(READ_TIMEOUT_PROPERTY);
		OptionPropertyValue opv=(OptionPropertyValue) properties.get(REQUEST_METHOD_PROPERTY);
		_requestMethod=opv.getValue();
		_queryParams = (NodeSpec)configuration.getPropertyValue(QUERY_PARAMETERS_PROPERTY);
		_variableHeader = (NodeSpec)configuration.getPropertyValue(VARIABLE_HEADER_PROPERTY);
		// PUT never reads a response body, so binary output is only tracked for the other methods.
		if (!"PUT".equals(_requestMethod)) {
			NodeSpec ons = (NodeSpec) configuration.getPropertyValue("Output");
			if (ons != null && ons.dgetBusinessObjectClass() == byte[].class) {
				_outputBinary=true;
			}
		}
		_contentType=(String)properties.get(CONTENT_TYPE_PROPERTY);
		String range=(String)configuration.getPropertyValue(PROCESSABLE_CODES_PROPERTY);
		// With no range configured, _codeRange stays null, and isResponseCodeAnError treats only
		// 2xx codes as processable.
		if (range != null) {
			_codeRange=new IntegerRange(range);
		}
	}

	/**
	 * Returns an object array sized for the inputs.
	 */
	@Override
	protected Object[] makeInputArray(int inputCount) {
		return new Object[inputCount];
	}

	/**
	 * Get the actual valid object. For the query parameters and the variable
	 * header return the child node set, otherwise return the object directly.
	 */
	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException, StructureException, ParseException, SkipAction {
		// If the value is a query parameter or the variable header, get the child node set.
		if (mns != null && (mns == _queryParams || mns == _variableHeader)) {
			return mns.rgetCNS(runtime);
		} else {
			return runtime.getObjectFromNodeSpec(mns);
		}
	}

	/**
	 * The doWork method does not affect the destination
	 */
	@Override
	protected boolean doWorkAffectsDestination() {
		// The result is written later by updateDestination, not by doWork itself.
		return false;
	}

	/**
	 * Update the desination with the result.
	 */
	@Override
	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {
		// Write the object response to the simple node
		if (destination instanceof SimpleNode) {
			((SimpleNode) destination).setObjectValue(output, getExceptionMask());
		} else if (destination instanceof IChildNodeSet) {
			// Take the map of headers and create a code value composite
			// for each.
			IChildNodeSet cns = (IChildNodeSet) destination;
			Map<String, List<String>> headerMap = (Map<String, List<String>>) output;
			for (Map.Entry<String, List<String>> headerEntry : headerMap.entrySet()) {
				// HttpURLConnection reports the status line under a null key; skipping it keeps
				// only real headers.
				if (headerEntry.getKey() != null) {
					// Each value of a header becomes its own pair: child 0 holds the name and
					// child 1 the value. A header with two values therefore yields two pairs with
					// the same name.
					for (String value : headerEntry.getValue()) {
						ComplexNode mn = (ComplexNode) cns.createAndAppendChild(getExceptionMask());
						SimpleNode k = (SimpleNode) mn.createChild(0, getExceptionMask());
						k.setStringValue(headerEntry.getKey());
						SimpleNode v = (SimpleNode) mn.createChild(1, getExceptionMask());
						if (value != null) {
							v.setStringValue(value);
						}
					}
				}
			}
		}
	}

	/**
	 * Input array layout: [0] is the URL, [1] the body for POST and PUT, then the query parameters
	 * and the variable header. GET has no body, so those two move down by one. PUT returns {code,
	 * message, error text}; every other method returns {response, headers, code, message, error
	 * text}.
	 */
	@Override
	protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
		// Runtime state 3 is dynamic testing.
		if (runtime.getRuntimeState() == ActionRuntime.DYNAMIC_TESTING_STATE) {
			throw new DynamicTestingNotAllowedException("HTTP action");
		}
		Object[] inArray = (Object[]) input;
		String urlStr = (String) inArray[0];
		HttpURLConnection conn = null;
		
		/*Put the method invocation in a try finally statement, to ensure disconnections if required.*/
		try {
			// Initialise the input parameters, the query string is the first in the array.
			int queryParamIndex = 2;
			// GET has no body at [1], so its query parameters sit at index 1 instead of 2.
			if ("GET".equals(_requestMethod)) {
				queryParamIndex = 1;
			}
			StringBuilder sb=new StringBuilder();
			if (inArray[queryParamIndex] != null) {
				IChildNodeSet cns = (IChildNodeSet) inArray[queryParamIndex];
				int limit = cns.getRepeatCount();
				// The "?" is added only when at least one pair exists, so an empty set leaves the
				// URL unchanged.
				if (limit >0) {
					sb.append("?");
				}
				for (int i = 0; i < limit; i++) {
					ComplexNode codeValuePair = (ComplexNode) cns.getChild(i);
					SimpleNode codeNode = (SimpleNode) codeValuePair.getChild(0, 0);
					SimpleNode valueNode = (SimpleNode) codeValuePair.getChild(1, 0);
					String code = codeNode.getStringValue();
					String value = valueNode.getStringValue();
					//Encode the query parameters.
					try{
						// Names and values are form-encoded separately so that '&' and '=' inside
						// them cannot split pairs. For example, "a b&c" becomes "a+b%26c".
						code=URLEncoder.encode(code, StandardCharsets.UTF_8.name());
						value=URLEncoder.encode(value, StandardCharsets.UTF_8.name());
					} catch (UnsupportedEncodingException e) {
						//Should never happen.
					}
					sb.append(code);
					sb.append("=");
					sb.append(value);
					// Joining with '&' only between pairs gives "?x=1&y=2" with no trailing
					// separator.
					if (i < limit - 1) {
						sb.append("&");
					}
				}
			}
			if (sb.length() > 0) {
				// The query text is built first and the base URL is then put in front of it. The
				// combined string is also the one reported in exceptions.
				sb.insert(0, urlStr);
				urlStr = sb.toString();
			}

			// Create the connection
			try {
				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();
			} catch (java.net.MalformedURLException ignore) {
				// This should have been caught above.
				throw new MalformedURLException(urlStr);
			} catch (java.net.UnknownHostException e) {
				throw new UnknownHostException(urlStr, e.getMessage());
			} catch (IOException e) {
				throw new ConnectionIOException(urlStr, e.getMessage());
			}

			// Set the timeouts
			if (_connectionTimeout != null) {
				conn.setConnectTimeout(_connectionTimeout);
			}
			if (_readTimeout != null) {
				conn.setReadTimeout(_readTimeout);
			}

			// Ensure that redirection is not allowed
			conn.setInstanceFollowRedirects(false);

			// We need to output parameters.
			conn.setDoOutput(true);

			// Set the request method
			try {
				// setRequestMethod only accepts its known method names, so a ProtocolException
				// here leaves the connection on its default method.
				conn.setRequestMethod(_requestMethod);
			} catch (ProtocolException e) {
				// Ignored.
			}

			// Set the request properties if available.
			if (_additionalProps != null) {
				for (int i = 0; i < _additionalProps.getTableEntryCount(); i++) {
					TableEntry te = _additionalProps.getTableEntry(i);
					String out=te.getOut().toString();
					// Only the value is trimmed; the header name is used as given.
					out=out.trim();
					conn.setRequestProperty(te.getIn().toString(), out);
				}
			}
			
			// Set the variable headers if available.
			int varHeaderIndex = 3;
			if ("GET".equals(_requestMethod)) {
				varHeaderIndex = 2;
			}
			if (_variableHeader != null) {
				// This index is read only when a variable header is configured; getValidObject
				// supplies it as a child node set.
				IChildNodeSet cns = (IChildNodeSet) inArray[varHeaderIndex];
				int limit = cns.getRepeatCount();
				for (int i = 0; i < limit; i++) {
					ComplexNode codeValuePair = (ComplexNode) cns.getChild(i);
					SimpleNode codeNode = (SimpleNode) codeValuePair.getChild(0, 0);
					SimpleNode valueNode = (SimpleNode) codeValuePair.getChild(1, 0);
					String code = codeNode.getStringValue();
					String value = valueNode.getStringValue();
					// setRequestProperty replaces any earlier value, so a variable header
					// overrides a fixed request property of the same name.
					conn.setRequestProperty(code, value);
				}
			}
			
			if ("POST".equals(_requestMethod) || "PUT".equals(_requestMethod)) {
				// Out put the body if POST or PUT
				if (inArray[1] instanceof String) {
					if (_contentType == null) {
						conn.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
					} else {
						conn.setRequestProperty("Content-Type", _contentType + ";charset=utf-8");
					}
					writeOutputStream(conn, urlStr, (((String)inArray[1]).getBytes(StandardCharsets.UTF_8)));
				} else if (inArray[1] instanceof byte[]) {
					if (_contentType == null) {
						conn.setRequestProperty("Content-Type", "application/octet-stream");
					} else {
						conn.setRequestProperty("Content-Type", _contentType);
					}
					writeOutputStream(conn, urlStr, (byte[])inArray[1]);
				} else {
					if (inArray[1] == null) {
						throw new ConfigurationRelatedActionException("Input is Null");
					} else {
						throw new ConfigurationRelatedActionException("Unexpected Input type: " + inArray[1].getClass());
					}
				}
			}
			
			// Connect and process the response.
			try {
				// For POST the connection is already open because writeOutputStream connects
				// before writing, so only GET has to connect here.
				if (!"PUT".equals(_requestMethod)) {
					if ("GET".equals(_requestMethod)) {
						//For POST it done by the time output done.
						connect(conn, urlStr);
					}
					// Headers are read before the status is checked, so they are captured even
					// when the response body later fails to read.
					Map<String, List<String>> headerMap = conn.getHeaderFields();
					// Any status outside the processable range throws here, so the response body
					// is read only for in-range codes.
					ErrorStore es = handleResponseCode(conn, urlStr);
					// Below 400 the body comes on the input stream, so a failed read is an error;
					// from 400 the input stream always fails and the text is taken from the error stream.
					boolean throwError=es._errorCode < HttpURLConnection.HTTP_BAD_REQUEST;
					Object response;
					if (_outputBinary) {
						response= getByteResponse(conn, urlStr, throwError);
					} else {
						response = getStringResponse(conn, urlStr, throwError);
					}
					// The status is queried again after the body has been read, so error stream
					// text that appears only after that read is still captured.
					if (es.getErrorMessage() == null) {
						es = handleResponseCode(conn, urlStr);
					}
					return new Object[] { response, headerMap, es.getErrorCode(), es.getReponseMessage(), es.getErrorMessage() };
				} else {
					ErrorStore es = handleResponseCode(conn, urlStr);
					return new Object[] { es.getErrorCode(), es.getReponseMessage(), es.getErrorMessage() };
				}
			} catch (SocketTimeoutException e) {
				throw new TimeoutException(urlStr, "Connection Timeout. " + e.getMessage());
			} catch (IOException e) {
				throw new ReadIOException(urlStr, e.getMessage());
			}
		} finally {
			//Optionally disconnect if system property set.
			String disconnect=System.getProperty(DISCONNECT_PROPERTY);
			if (disconnect!=null) {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
	
	private void writeOutputStream(HttpURLConnection conn, String urlStr, byte[] data) throws WriteIOException {
		// connect is called explicitly so that a connect failure is reported as a Connection or
		// Timeout exception rather than a WriteIOException.
		connect(conn, urlStr);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(data);
			os.flush();
		} catch (IOException e) {
			// Actually Timeout exceptions are also IOExceptions.
			throw new WriteIOException(urlStr, e.getMessage());
		}
	}
	
	private void connect(HttpURLConnection conn, String urlStr) {
		try {
			conn.connect();
		} catch (SocketTimeoutException e) {
			throw new TimeoutException(urlStr, "Connection Timeout. " + e.getMessage());
		} catch (IOException e) {
			throw new ConnectionIOException(urlStr, e.getMessage());
		}
	}
	
	/**
	 * Read failures throw only when throwError is true; otherwise they return null.
	 */
	private byte[] getByteResponse(HttpURLConnection conn, String urlStr, boolean throwError) {
		try {
			InputStream is = conn.getInputStream();
			if (is == null) {
				return null;
			}
			byte[] ba = is.readAllBytes();
			return ba;
		} catch (SocketTimeoutException e) {
			if (throwError) {
				throw new TimeoutException(urlStr, "Read Timeout. " + e.getMessage());
			}
		} catch (IOException e) {
			if (throwError) {
				throw new ReadIOException(urlStr, e.getMessage());
			}
		}
		return null;
	}
	
	private String getStringResponse(HttpURLConnection conn, String urlStr, boolean throwError) {
		//Determine the charset.
		String charset="UTF-8";
		String contentType=conn.getHeaderField("Content-Type");
		if (contentType != null) {
			// Spaces are removed before splitting, so "text/html; charset=ISO-8859-1" yields the
			// part "charset=ISO-8859-1" and the charset "ISO-8859-1". UTF-8 is used when no
			// charset is given.
			String[] parms=contentType.replace(" ", "").split(";");
			for (String s:parms) {
				if (s.startsWith("charset=")) {
					charset=s.split("=",2)[1];
					break;
				}
			}
		}
		try {
			InputStream is=conn.getInputStream();
			String s = null;
			if (is != null) { 
				try (Scanner sc = new Scanner(is,charset)) {
					// The "\\A" delimiter makes next() return the whole stream as one token.
					sc.useDelimiter("\\A");
					s = sc.hasNext() ? sc.next() : "";
					// Scanner keeps a read failure to itself, so it is rethrown to the catches below.
					if (sc.ioException() != null) {
						throw sc.ioException();
					}
				}
			}
			return s;
		} catch (SocketTimeoutException e) {
			if (throwError) {
				throw new TimeoutException(urlStr, "Read Timeout. " + e.getMessage());
			}
		} catch (UnsupportedEncodingException ignore) {
			if (throwError) {
				throw new UnsupportedCharsetException(urlStr, "Unsupported Charset " + charset);
			}
		} catch (IOException e) {
			if (throwError) {
				throw new ReadIOException(urlStr, e.getMessage());
			}
		}
		return null;
	}
	
	private boolean isResponseCodeAnError(int code) {
		if (_codeRange == null) {
			return code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE;
		}
		return !_codeRange.valueInRange(code);
	}
	
	/**
	 * Codes 400, 416 and 422 throw BadRequestException; the other out-of-range codes are grouped
	 * as 3xx, 4xx, 5xx and the rest. For an in-range code, an ErrorStore is returned holding any
	 * error stream text.
	 */
	private ErrorStore handleResponseCode(HttpURLConnection conn, String urlStr) throws IOException {
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		if (isResponseCodeAnError(responseCode)) {
			String s;
			switch (responseCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
			case 416:
			case 422:
				throw new BadRequestException(urlStr, responseMsg, responseCode);
			default:
				if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					// The body of a 3xx is attached to the message. It is read with throwError
					// false, so a read failure adds "null" instead of hiding the redirect.
					s = getStringResponse(conn, urlStr, false);
					throw new RedirectionResponseException(urlStr, responseMsg+":\r\n"+s, responseCode);
				} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
					throw new ClientErrorResponseException(urlStr, responseMsg, responseCode);
				} else if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
					throw new ServerErrorResponseException(urlStr, responseMsg, responseCode);
				} else {
					throw new OtherErrorResponseException(urlStr, responseMsg, responseCode);
				}
			}
		}
		// In case there is an error message available
		String s = null;
		InputStream es = conn.getErrorStream();
		if (es != null) {
			Scanner scanner = new Scanner(es, "UTF-8");
			scanner.useDelimiter("\\A");
			if (scanner.hasNext()) {
				s = scanner.next();
			}
		}
		return new ErrorStore(responseCode, responseMsg, s);
	}
	
	/**
	 * This class enables the error code and error message to be stored and passed
	 * to the response array.
	 *
	 */
	private class ErrorStore {
		String _errorMessage;
		int _errorCode;
		String _responseMessage;
		ErrorStore(int code, String responseMessage, String message) {
			_errorCode = code;
			_responseMessage = responseMessage;
			_errorMessage = message;
		}
		String getErrorMessage() {
			return _errorMessage;
		}

		int getErrorCode() {
			return _errorCode;
		}

		String getReponseMessage() {
			return _responseMessage;
		}
	}
	
	/**
	 * The exception to be thrown in the case of a URL being malformed.
	 *
	 */
	public class MalformedURLException extends ConfigurationRelatedRuntimeException {
		public MalformedURLException(String url) {
			super("The URL is not well formed: " + url);
		}
	}
	
	/**
	 * The superclass for all exceptions thrown as a consequence of trying to open a
	 * URL connection.
	 *
	 */
	public class HttpRequestException extends ForeseenRuntimeException {
		/**
		 * Every subclass logs its message at construction, even when the caller later catches it.
		 */
		public HttpRequestException(String url, String message) {
			super(message + " Exception accessing url: " + url);
			LOG.error("{} Exception accessing url: {}", message, url);
		}
	}

	public class ConnectionIOException extends HttpRequestException {
		public ConnectionIOException(String url, String message) {
			super(url, message);
		}
	}

	public class WriteIOException extends HttpRequestException {
		public WriteIOException(String url, String message) {
			super(url, message);
		}
	}

	public class ReadIOException extends HttpRequestException {
		public ReadIOException(String url, String message) {
			super(url, message);
		}
	}

	public class TimeoutException extends HttpRequestException {
		public TimeoutException(String url, String message) {
			super(url, message);
		}
	}

	public class UnknownHostException extends HttpRequestException {
		public UnknownHostException(String url, String message) {
			super(url, message);
		}
	}
	
	public class RedirectionResponseException extends HttpRequestException {
		public RedirectionResponseException(String url, String message, int responseCode) {
			super(url, "Response Code: " + responseCode + " " + message);
		}
	}
	
	public class BadRequestException extends HttpRequestException {
		public BadRequestException(String url, String message, int responseCode) {
			super(url, "Response Code: " + responseCode + " " + message);
		}
	}
	
	public class ClientErrorResponseException extends HttpRequestException {
		public ClientErrorResponseException(String url, String message, int responseCode) {
			super(url, "Response Code: " + responseCode + " " + message);
		}
	}
	
	public class ServerErrorResponseException extends HttpRequestException {
		public ServerErrorResponseException(String url, String message, int responseCode) {
			super(url, "Response Code: " + responseCode + " " + message);
		}
	}
	
	public class OtherErrorResponseException extends HttpRequestException {
		public OtherErrorResponseException(String url, String message, int responseCode) {
			super(url, "Response Code: " + responseCode + " " + message);
		}
	}
	
	public class UnsupportedCharsetException extends HttpRequestException {
		public UnsupportedCharsetException(String url, String message) {
			super(url, message);
		}
	}
}

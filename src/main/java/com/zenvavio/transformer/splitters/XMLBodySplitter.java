package com.zenvavio.transformer.splitters;

import com.ellaria.translator.decoder.DecoderClient;
import com.ellaria.translator.decoder.DefaultXMLDecoderClient;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.util.XMLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Helper class that splits an XML message every time its body is found.
 *
 * The message passed to split() is internally separated into a sequence of
 * 2 or more fragments. The first fragment represents the start of the XML message,
 * from the beginning up to the opening tag of the first body element. The second
 * fragment represents the end of the XML message, from the closing tag of the final
 * body element to the end of the message. The remaining fragments (0 or more) each
 * represent one of the body XML elements, without any leading whitespace.
 *
 * Fragments are byte arrays or strings, matching the type of the input.
 * Concatenating the first and last fragments with exactly one of the "body"
 * fragments gives a message holding just that body element.
 */

public class XMLBodySplitter {

	private String _bodyName;


	/**
	 * Static method that parses the given message seeking out any number of body elements.
	 * Returns one message per body element found.
	 */
	public static List<byte[]> split(byte[] allMessages, String bodyName) throws IOException, SAXException {
		return makeByteMiniatures(new XMLBodySplitter(bodyName).deconstruct(allMessages));
	}

	/**
	 * Static method that parses the given message seeking out any number of body elements.
	 */
	public static List<String> split(String allMessages, String bodyName) throws IOException, SAXException {
		return makeStringMiniatures(new XMLBodySplitter(bodyName).deconstruct(allMessages));
	}
	private XMLBodySplitter(String bodyName) {
		_bodyName = bodyName;
	}


	/**
	 * Reassemble the deconstructed message into its constituent approximately-self-standing fragments.
	 */
	private static List<byte[]> makeByteMiniatures(List<byte[]> fragments) {
		// Never fewer than two fragments here, so the capacity is zero or more: header at index 0,
		// trailer at 1, bodies from index 2.
		List<byte[]> miniatures = new ArrayList<byte[]>(fragments.size() - 2);
		byte[] header = fragments.get(0);
		byte[] trailer = fragments.get(1);
		for (int i = 2; i < fragments.size(); i++) {
			byte[] body = fragments.get(i);
			// Each miniature is header + body + trailer; e.g. lengths 40, 25 and 12 give a 77-byte
			// array.
			byte[] miniature = new byte[header.length + body.length + trailer.length];
			System.arraycopy(header, 0, miniature, 0, header.length);
			System.arraycopy(body, 0, miniature, header.length, body.length);
			System.arraycopy(trailer, 0, miniature, header.length + body.length, trailer.length);
			miniatures.add(miniature);
		}
		return miniatures;
	}


	/**
	 * Reassemble the deconstructed message into its constituent approximately-self-standing fragments.
	 */
	private static List<String> makeStringMiniatures(List<String> fragments) {
		// Same layout as the byte version; every output string repeats the whole header and
		// trailer around one body.
		List<String> miniatures = new ArrayList<String>(fragments.size() - 2);
		String header = fragments.get(0);
		String trailer = fragments.get(1);
		for (int i = 2; i < fragments.size(); i++) {
			String body = fragments.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(header);
			sb.append(body);
			sb.append(trailer);
			miniatures.add(sb.toString());
		}
		return miniatures;
	}


 	/**
	 * Break the given byte stream into sub-streams such that the header
	 * and trailer are each in one sub-stream, and every legal occurrence
	 * of the body element is in one stream.
	 */
	private List<byte[]> deconstruct(byte[] input) throws SAXException,IOException {
		/*
		 * While scanning the input we will copy to here the offset
		 * of the end of each occurrence of the body element.
		 */
		List<Integer> bodyEndOffsets = new ArrayList<Integer>();
		int headerEndOffset = -1;

		// find the namespace prefix for the body element
		XMLDecoder decoder = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);
		// The decode only reads the root element's prefix and then stops, so the body elements are
		// assumed to share the root's prefix.
		MyRootElementFinder finder = new MyRootElementFinder();
		decoder.decode(null, finder, XMLDecoder.inputSourceFromBytes(input));
		TransformerEnv.finishedWithXMLDecoder(decoder);
		// With root qName "ns:Doc" and local name "Doc" the prefix is "ns:", so the scan looks for
		// "ns:" + bodyName; with no prefix it is bodyName alone.
		String bodyQName = finder.getNSPrefix() + _bodyName;

		// each body element in the message will be considered for inclusion in the list
		byte[] qnb = bodyQName.getBytes();

		int inputLength = input.length;
		int qnLength = qnb.length;

		// inspect the body for interesting substrings
		for (int i = 0; i < inputLength; i++) {
			if (input[i] != '<')
				continue;

			// Closing tags are only sought once a body opening tag has been seen; the bounds test
			// keeps input[i+2+j] inside the array for the whole qname.
			if (headerEndOffset > -1 && i + 1 + qnb.length + 1 < inputLength && input[i+1] == '/') {
				// possible end of a body element if the substring is the body qname
				boolean foundQN = true;
				for (int j = 0; j < qnLength; j++) {
					if (input[i+2+j] != qnb[j]) {
						foundQN = false;
						break;
					}
				}
				if (foundQN) {
					// Moves i past the name and any whitespace; a '>' then marks the end of a
					// body, and the outer loop's increment resumes after it.
					for (i = i + 2 + qnLength; i < inputLength && Character.isWhitespace(input[i]); i++);
					if (i < inputLength && input[i] == '>')
						bodyEndOffsets.add(i); // position of closing > of end element
				}

				// A '<' followed by '/' is never a body start, so the opening-tag check below is
				// skipped.
				continue;
			}

			// Only the first body opening tag is recorded; later openings are found implicitly as
			// the text between successive closing tags.
			if (headerEndOffset == -1 && i + qnb.length + 1 < inputLength) {
				// possible end of the header if the substring is a probable body element qname
				boolean foundQN = true;
				for (int j = 0; j < qnLength; j++) {
					if (input[i+1+j] != qnb[j]) {
						foundQN = false;
						break;
					}
				}
				if (foundQN) {
					// possible beginning of a body element - '>' or whitespace follows the element name
					byte nextByte = input[i + qnLength + 1];
					// Requiring '>' or whitespace after the name keeps a longer name with the same
					// leading text, such as "Body2" for "Body", from matching.
					if (nextByte == '>' || Character.isWhitespace(nextByte)) {
						headerEndOffset = i;
						// skip over the qname to bypass any chance of detecting a qname as a qname suffix
						i = i + qnLength + 1;
					}
				}
			}
		}

		// Have learned all interesting bits of string - time to build the output list

		// 2 at start for header and trailer, plus however many body element fragments there were
		List<byte[]> fragments = new ArrayList<byte[]>(2 + bodyEndOffsets.size());

		// fragment the input array (refer to the output of the deconstruction above)
		int trailerStart = bodyEndOffsets.isEmpty() ? inputLength : (bodyEndOffsets.get(bodyEndOffsets.size() - 1) + 1);
		int bodyStart = headerEndOffset;

		// reference to the array currently being constructed
		byte[] fragment;

		// With no body opening found, headerEndOffset stays -1 and the header is empty.
		int headerLength = headerEndOffset < 0 ? 0 : headerEndOffset;
		fragment = new byte[headerLength];
		System.arraycopy(input, 0, fragment, 0, headerLength);
		fragments.add(fragment);

		// The trailer is everything after the last body's closing '>'.
		int trailerLength = trailerStart < inputLength ? inputLength - trailerStart : 0;
		fragment = new byte[trailerLength];
		System.arraycopy(input, trailerStart, fragment, 0, trailerLength);
		fragments.add(fragment);


		// spin through the list of body element ending offsets to create a copy of each body element
		for (int bodyEndOffset : bodyEndOffsets) {
			// bodyEndOffset is actually position of closing > of end element
			for (; bodyStart < inputLength && Character.isWhitespace(input[bodyStart]); bodyStart++);
			// bodyEndOffset is the index of the closing '>', so +1 includes it; a body at offsets
			// 100..149 has length 50.
			fragment = new byte[bodyEndOffset + 1 - bodyStart];
			System.arraycopy(input, bodyStart, fragment, 0, bodyEndOffset + 1 - bodyStart);
			fragments.add(fragment);
			bodyStart = bodyEndOffset + 1;
		}

		return fragments;
	}


	/**
	 * Break the given string into sub-strings such that the header
	 * and trailer are each represented by a sub-string, and every legal occurrence
	 * of the body element is represented by a sub-string.
	 */
	private List<String> deconstruct(String input) throws SAXException,IOException {
		/*
		 * While scanning the input we will copy to here the offset
		 * of the end of each occurrence of the body element.
		 */
		List<Integer> bodyEndOffsets = new ArrayList<Integer>();
		int headerEndOffset = -1;

		// find the namespace prefix for the body element
		XMLDecoder decoder = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);
		MyRootElementFinder finder = new MyRootElementFinder();
		decoder.decode(null, finder, XMLDecoder.inputSourceFromString(input));
		TransformerEnv.finishedWithXMLDecoder(decoder);
		String bodyQName = finder.getNSPrefix() + _bodyName;

		// inspect the body for interesting substrings
		int inputLength = input.length();
		int qnLength = bodyQName.length();
		for (int i = 0; i < inputLength; i++) {
			if (input.charAt(i) != '<')
				continue;

			// Same scan as the byte version, on chars rather than bytes, so no charset is
			// involved.
			if (headerEndOffset > -1 && i + 1 + bodyQName.length() + 1 < inputLength && input.charAt(i+1) == '/') {
				// possible end of a body element if the substring is the body qname
				boolean foundQN = true;
				for (int j = 0; j < qnLength; j++) {
					if (input.charAt(i+2+j) != bodyQName.charAt(j)) {
						foundQN = false;
						break;
					}
				}
				if (foundQN) {
					for (i = i + 2 + qnLength; i < inputLength && Character.isWhitespace(input.charAt(i)); i++);
					if (i < inputLength && input.charAt(i) == '>')
						bodyEndOffsets.add(i); // position of closing > of end element
				}

				continue;
			}

			if (headerEndOffset == -1 && i + bodyQName.length() + 1 < inputLength) {
				// possible end of the header if the substring is a probable body element qname
				boolean foundQN = true;
				for (int j = 0; j < qnLength; j++) {
					if (input.charAt(i+1+j) != bodyQName.charAt(j)) {
						foundQN = false;
						break;
					}
				}
				if (foundQN) {
					// possible beginning of a body element - '>' or whitespace follows the element name
					char nextChar = input.charAt(i + qnLength + 1);
					if (nextChar == '>' || Character.isWhitespace(nextChar)) {
						headerEndOffset = i;
						// skip over the qname to bypass any chance of detecting a qname as a qname suffix
						i = i + qnLength + 1;
					}
				}
			}
		}

		// Have learned all interesting bits of string - time to build the output list

		// 2 at start for header and trailer, plus however many body element fragments there were
		List<String> fragments = new ArrayList<String>(2 + bodyEndOffsets.size());

		// fragment the input string (refer to the output of the deconstruction above)
		int trailerStart = bodyEndOffsets.isEmpty() ? inputLength : (bodyEndOffsets.get(bodyEndOffsets.size() - 1) + 1);
		int bodyStart = headerEndOffset;

		// reference to the fragment currently being constructed
		String fragment;

		int headerLength = headerEndOffset < 0 ? 0 : headerEndOffset;
		fragment = input.substring(0, headerLength);
		fragments.add(fragment);


		int trailerLength = trailerStart < inputLength ? inputLength - trailerStart : 0;
		// trailerStart + trailerLength is always inputLength or trailerStart, so this is the tail
		// or an empty string.
		fragment = input.substring(trailerStart, trailerStart + trailerLength);
		fragments.add(fragment);

		// spin through the list of body element ending offsets to create a copy of each body element
		for (int bodyEndOffset : bodyEndOffsets) {
			// bodyEndOffset is actually position of closing > of end element
			for (; bodyStart < inputLength && Character.isWhitespace(input.charAt(bodyStart)); bodyStart++);
			fragment = input.substring(bodyStart, bodyEndOffset+1);
			fragments.add(fragment);
			bodyStart = bodyEndOffset + 1;
		}

		return fragments;
	}

	/**
	 * Handler used only to capture the root element's namespace prefix.
	 */
	public static class MyRootElementFinder extends DefaultXMLDecoderClient {
		String _prefix;
		@Override
		public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
			// The prefix is derived by stripping localName from the end of qName; a qName that
			// does not end with it cannot give a prefix.
			if (!qName.endsWith(localName)) {
				throw new IllegalStateException("Unexpected qName vs localName - '" + qName + "' vs '" + localName + "'");
			}
			_prefix = qName.substring(0, qName.length() - localName.length());
			// Stops decoding at the first element, so the rest of the document is not parsed.
			throw new XMLDecoder.AllDone();
		}
		public String getNSPrefix() {
			return _prefix;
		}
	}

	/* ************************************************************************
	 *
	 * Inverse operation: join one or more fragments extracted from an XML
	 * message (as out by #split) into a single XML message
	 *
	 * ************************************************************************/


	/**
	 * Construct a serialized XML document out of a set of serialized
	 * XML messages by pulling out the given bodyName elements and
	 * putting them together.
	 *
	 * @param msgContent  A collection of XML messages.  The first one will have its
	 *                    header and footer placed on the output, and all of them
	 *                    will provide body elements.
	 * @param bodyName    the local name of the body element
	 * @param maybeJoinText if not null, will be inserted between the body texts of successive messages
	 */
	public static byte[] join(List<byte[]> msgContent, String bodyName, String maybeJoinText) throws java.io.IOException, SAXException {
		XMLBodySplitter splitter = new XMLBodySplitter(bodyName);
		// ByteArrayOutputStream will deny any IOException
		ByteArrayOutputStream stream = null;
		// The header and trailer come only from the first message; those of later messages are
		// thrown away.
		byte[] trailer = null;

		for (byte[] msgContentByteStream : msgContent) {

			List<byte[]> contentStreams = splitter.deconstruct(msgContentByteStream);

			// Handle header on first time through.  Also note the trailer for output at end
			if (stream == null) {
				byte[] header = contentStreams.get(0);
				trailer = contentStreams.get(1);
				stream = new ByteArrayOutputStream();
				stream.write(header);
			}
			else if (maybeJoinText != null) {
				// Put any divider between the body elements
				stream.write(maybeJoinText.getBytes());
			}

			// starting at element index 2 ignores header and trailer
			for (int i = 2; i < contentStreams.size(); i++)
				stream.write(contentStreams.get(i));
		}


		// stream is null only if msgContent was empty; then an empty array is returned.
		if (stream != null) {
			stream.write(trailer);
			return stream.toByteArray();
		}
		else {
			return new byte[0];
		}
	}
}

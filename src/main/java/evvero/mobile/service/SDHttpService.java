/*
 * Parses an HttpService XML answer into SDHttpServiceOutput. Each data element directly under the
 * root becomes a new Data instance, built by reflection and filled by readRecord. An error element
 * at that level deletes the input's save file, if there is one, and throws
 * SDDatasetErrorFoundException. After a full parse, delivery is posted: onReceiveData runs for
 * each record in order, then onSuccess, or onAborted if the request was canceled by then.
 */
package evvero.mobile.service;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;

import evvero.mobile.core.service.HttpConnectionAbortException;
import evvero.mobile.core.service.HttpService;

/**
 * A GET whose XML answer is read into records of Data:
 * {@code <dataset><data><key>text</key>...</data>...</dataset>}, each child of a record giving hashData[key]
 * and the record's own text hashData["data"]; {@code <dataset><error><code>..</code><message>..</message></error></dataset>}
 * fails the request with SDDatasetErrorFoundException.
 */
public class SDHttpService<Data extends SDDataOutput> extends HttpService<SDHttpServiceOutput<Data>> {

	/**
	 * Data needs a no-argument constructor reachable by reflection from here, or newInstance
	 * throws during parse.
	 */
	private final Class<Data> _dataClass;

	public SDHttpService(Class<Data> dataClass) {
		super();
		_dataClass = dataClass;
	}

	public SDHttpService(SDHttpServiceInput input, Class<Data> dataClass) {
		super(input);
		_dataClass = dataClass;
	}

	/**
	 * Called once per record on the posted runnable, in server order, before onSuccess; it does
	 * nothing by default.
	 */
	protected void onReceiveData(Data data) {}

	@Override
	protected SDHttpServiceOutput<Data> parse(InputStream in) throws Exception {
		final SDHttpServiceOutput<Data> output = new SDHttpServiceOutput<Data>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		// nextTag moves onto the root element, so depth 2 in the loop means the root's direct
		// children.
		parser.nextTag();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			// Only start tags of the root's direct children are acted on. Deeper tags are consumed
			// by readRecord, and the contents of other depth-2 elements are skipped.
			if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) continue;
			if ("data".equals(parser.getName())) {
				Data data = _dataClass.getDeclaredConstructor().newInstance();
				readRecord(parser, data);
				output.childs.add(data);
			} else if ("error".equals(parser.getName())) {
				SDErrorOutput error = new SDErrorOutput();
				readRecord(parser, error);
				// The saved copy of this answer, if the input names one, is removed before the
				// error propagates.
				File saved = _input.getSaveFile();
				if (saved != null) saved.delete();
				throw new SDDatasetErrorFoundException(error);
			}
		}

		// _isCanceled is read when the runnable runs, not during parsing, so a cancel that arrives
		// after parsing still ends in onAborted instead of onSuccess.
		post(new Runnable() {
			public void run() {
				if (_isCanceled) {
					getListener().onAborted(new HttpConnectionAbortException());
					return;
				}
				for (Data data : output.childs) onReceiveData(data);
				getListener().onSuccess(output);
			}
		});
		return output;
	}

	/**
	 * Consumes a record up to its matching end tag. Each direct child becomes hashData[child name]
	 * = its trimmed text, and a later child with the same name overwrites an earlier one. Loose
	 * text of the record joins into hashData["data"] when it is non-blank. For example,
	 * <data>x<code>7</code></data> gives code=7 and data=x, and then populateData converts the
	 * entries.
	 */
	private static void readRecord(XmlPullParser parser, SDOutput record) throws Exception {
		StringBuilder ownText = new StringBuilder();
		int depth = parser.getDepth();
		int event;
		// An end tag reports the same depth as its start tag, so the loop stops exactly at the
		// record's own closing tag.
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				record.hashData.put(parser.getName(), readText(parser));
			} else if (event == XmlPullParser.TEXT) {
				ownText.append(parser.getText());
			}
		}
		if (ownText.toString().trim().length() > 0) record.hashData.put("data", ownText.toString().trim());
		record.populateData();
	}

	/**
	 * Gathers all text inside the current element, nested elements included, and trims it: <a>
	 * 1<b>2</b> </a> gives "12".
	 */
	private static String readText(XmlPullParser parser) throws Exception {
		StringBuilder text = new StringBuilder();
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (event == XmlPullParser.TEXT) text.append(parser.getText());
		}
		return text.toString().trim();
	}
}

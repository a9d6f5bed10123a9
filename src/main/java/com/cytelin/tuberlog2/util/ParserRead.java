/*
 * Turns the response lines of a logger device, fed one at a time into parseString, into handler
 * messages, an online broadcast and SQLite rows. List lines between block start and block end fill
 * label and comment arrays, which are then sent to the GUI. Before data rows can be stored, the
 * series line must set _rawLogId and a measurement line must set _formattedMId, because
 * createDBTable builds the table name from both when the data format line arrives. Each data row
 * is checked with CRC8 and inserted. Record numbers of failed rows are gathered and requested
 * again one by one after the data block ends. _damageRep and mDamageCounter track that repair
 * pass, and modes -1 and -2 stop all inserts.
 */
package com.cytelin.tuberlog2.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.bluetooth.BluetoothConnector;
import com.cytelin.tuberlog2.bluetooth.BytesBuffer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * _mContext, _mHandler, _mBluetooth, _counter, mState and the mode accessors are inherited from
 * Parser and shared with it.
 */
public class ParserRead extends Parser {

    private static final String TAG = "ParserRead";
    public static final int TABLE_ALREADY_EXIST = 100;
    /**
     * Sent to the handler after cancel(-1) has dropped the measurement table.
     */
    public static final int TABLE_DROPPED = 101;
    
    /**
     * Passed as arg1 of handler message 12 when the erase block starts or ends.
     */
    public static final int ERASE_BEGIN = 0;
    public static final int ERASE_FINISH = 1;
    /**
     * Starts as the device key from default shared preferences and is replaced when a series line
     * is parsed. It is the first part of every table id.
     */
    private String _rawLogId;
    private String _formattedMId;
    private String _mRawTime;
    /**
     * Digits-only measurement number set by parseMeasID. It is reused in the support table top
     * line and in repair requests.
     */
    private String _measNr;
    private String _mKomment;
    private String _tableID;
    private MyDBHelper _dbHelper;
    /**
     * Holds the list capacity while a list is read, and later the second value of the size line.
     */
    private int nrOfLines;
    private boolean _damageRep;
    private String _rawLabels;
    /**
     * First tab field of each row that failed the CRC or number parsing. It is swapped for a fresh
     * vector on each repair round.
     */
    private Vector<String> _damagedLines;
    private String[] _labelList;
    private String[] _infoList;
    /**
     * Number of list entries stored since the last list block start. It indexes _labelList and
     * _infoList.
     */
    private int count;
    /**
     * Number of rows still expected from the current repair round. It is decremented on each
     * inserted row.
     */
    private int mDamageCounter;
    private boolean isMeasurementList;
    /**
     * 1 when the size line reports zero for its second value. In that case no data table is
     * created.
     */
    private int measureEmpty;
    private String[] storedMeasureList;    
    

    public ParserRead(Context context) {
	super(context, null, null, null);
    }

    /**
     * Opens the database and creates the support table from its resource column list before any
     * line arrives.
     */
    public ParserRead(Context context, Handler handler, BytesBuffer buffer, BluetoothConnector bluetooth) {
	super(context, handler, buffer, bluetooth);
	_damagedLines = new Vector<String>(10);
	_dbHelper = new MyDBHelper(_mContext);
	_dbHelper.openDB(true);
	_dbHelper.createTable(_mContext.getString(R.string.support_table), _mContext.getResources().getStringArray(R.array.support_table_column_name_create));
	_rawLogId = PreferenceManager.getDefaultSharedPreferences(_mContext).getString(_mContext.getString(R.string.current_device_key), null);
    }
    
    /**
     * Reopens the database first, because completed read-outs close _dbHelper. The result is true
     * when any support row carries tableID in the formatted table id column.
     */
    private boolean alreadyExist(String tableID) {  
	
	boolean open = _dbHelper.getDB().isOpen();
	if(!open){
	    _dbHelper.openDB(true);
	}
	
	Cursor cursor = _dbHelper.getDB().query(_mContext.getString(R.string.support_table), new String[]{_mContext.getString(R.string.db_formatted_tableId)}, 
		_mContext.getString(R.string.db_formatted_tableId) + "=?", new String[]{tableID}, null, null, _mContext.getString(R.string.db_fisrt_support_table_column));
	boolean exist = cursor.getCount() != 0;
	cursor.close();
	return exist;
    }
    
    /**
     * Cancelling always closes the helper and signals -3. Only mode -1 also removes the
     * measurement table and its support row, then reports TABLE_DROPPED.
     */
    @Override
    public void cancel(int mode){
	super.cancel(mode);
	if(mode == -1){
	    _dbHelper.openDB(true);
	    if (_tableID != null) {
		_dbHelper.dropTable(_tableID);
	    }
	    _dbHelper.deleteEntryFromTable(_mContext.getResources().getString(R.string.support_table), _mContext.getResources().getString(R.string.db_formatted_tableId) + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(_tableID)));
	    _mHandler.obtainMessage(TABLE_DROPPED).sendToTarget();
	}
	_dbHelper.close();
	_mHandler.obtainMessage(-3).sendToTarget();//signal GUI that parsing has been finished
    }
    
    /**
     * Input must follow dd.MM.yy HH:mm:ss.SSS. On a parse failure the current time is used, so the
     * result always has the form yyyy-MM-dd, a tab, then HH:mm:ss.SSS.
     */
    private String convertTimeStamp(String timeStamp) {
	SimpleDateFormat raw = new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS",Locale.getDefault());
	Date day = new Date();
	try {
	    day = raw.parse(timeStamp);
	} catch (ParseException e) {
	    day = new Date(System.currentTimeMillis());
	    Log.e(TAG, "convertTimeStamp(" + timeStamp + ")", e);
	}		
	return (new SimpleDateFormat("yyyy-MM-dd\tHH:mm:ss.SSS", Locale.getDefault()).format(day));
    }

    /**
     * Joins the three fields and keeps only the first three characters of milliSecStr, so "1234"
     * contributes "123". milliSecStr needs at least three characters. Unlike the other overload,
     * the output separates date and time with a space.
     */
    private String convertTimeStamp(String dateStr, String timeStr, String milliSecStr) {
	SimpleDateFormat raw = new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS",Locale.getDefault());
	Date day;
	try {
	    day = raw.parse(dateStr + " " + timeStr + "." + milliSecStr.substring(0, 3));
	} catch (ParseException e) {
	    day = new Date(System.currentTimeMillis());
	    Log.e(TAG, "parsing Date", e);
	}
	return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(day));
    }

    /**
     * '-' becomes '_' so the id can serve as a table name. For example, logger "A-1" and
     * measurement "3__x" give "A_1_3__x".
     */
    private void createDBTable() {
	
	_tableID = (_rawLogId + "_" + _formattedMId).replace('-','_');
	
	// A table that is already stored is not read again: the mode becomes -2 and the escape
	// character is sent through createInstr, which blocks the inserts below and in parseString.
	if(alreadyExist(_tableID)){
	    setMode(-2);
	    String command = "\u001B";
	    String instr = _mBluetooth.createInstr(command, null, null, null);
	    _mBluetooth.write(instr.getBytes());
	}else{
	    // An empty measurement gets no table, no marker and no stored table id, but the support
	    // row is still written so the measurement appears as read.
	    if(measureEmpty != 1){
		storeTableId(_tableID);
		if(_dbHelper.createTable(_tableID, _mContext.getResources().getStringArray(R.array.main_table_column_name_create))){
		    _dbHelper.insertMarker(_mRawTime, _rawLogId, _tableID);
		}
	    }

	    String[] line = _mContext.getResources().getStringArray(R.array.support_table_column_name_insert);
	    ContentValues values = new ContentValues(line.length);

	    int counter = 0;
	    String col = null;
	    while (counter < line.length) {
		col = line[counter];
		switch (counter) {
		case 0:
		    // The ".000" suffix lets the millisecond pattern of convertTimeStamp match. It is
		    // written back into _mRawTime, so case 1, which runs after case 0, stores the suffixed
		    // time in the top line.
		    _mRawTime = _mRawTime.trim() + ".000";
		    values.put(col, convertTimeStamp(_mRawTime));
		    break;
		case 1:
		    values.put(col, _rawLogId + " " + _measNr + " " + _mRawTime);
		    break;
		case 2:
		    values.put(col, _mKomment);
		    break;
		case 3:
		    values.put(col, _rawLabels);
		    break;
		case 4:
		    values.put(col, _tableID);
		    break;
		case 5://measureEmpty
		    values.put(col, measureEmpty);
		    break;		
		}
		counter++;
	    }
	    // mState -1 or -2 means the read was cancelled, so no support row is written.
	    if((mState != -1) && (mState != -2)) {
		_dbHelper.insertEntry(_mContext.getString(R.string.support_table), values);
	    }
	}
    }
    
    @Override
    public void finish() {
	super.finish();
	Log.d(TAG, "finish()");
	_dbHelper.close();
    }

    /**
     * Keeps only the characters '0' to '9', so "a12 3" gives "123". It returns an empty string
     * when there are none, which Integer.parseInt rejects.
     */
    private String getCleanDecValue(String value) {
	int counter = 0;
	StringBuilder cleanValue = new StringBuilder(3);
	int length = value.length();
	
	while (counter < length) {
	    if ((value.charAt(counter) >= '0') && (value.charAt(counter) <= '9')) {// skip all which is not a dec value
					
		cleanValue.append(value.charAt(counter));
	    }
	    counter++;
	}
	return cleanValue.toString();
    }
    
    /**
     * Runs on its own thread so the Bluetooth writes do not block line parsing. Each damaged
     * record n is requested as the range n,n of measurement _measNr. For example, _measNr "4" and
     * record "17" send the read request followed by " 4,17,17\r".
     */
    private void getDamagedLines() {
	Thread thread = new Thread() {
		@Override
		    public void run() {
		    int size = _damagedLines.size();
		    mDamageCounter = size;
		    Vector<String> damagedLines = _damagedLines;
		    // Rows that fail again during this round collect in the new vector. This lets the
		    // block-end handling decide whether another round is needed.
		    _damagedLines = new Vector<String>(3);
		    String instr = null;
		    for (int i = 0; i < size; i++) {
			instr = _mContext.getString(R.string.req_read_measurement) + " " + _measNr + "," + damagedLines.get(i) + "," + damagedLines.get(i) + "\r";
			_mBluetooth.write(instr.getBytes());
		    }
		}
	    };
	thread.start();
    }
    
    /**
     * Uses its own helper and fills storedMeasureList with the top-line column of every support
     * row, in query order.
     */
    private void getDbEntries(){
	MyDBHelper helper = new MyDBHelper(_mContext);
	helper.openDB(false);
	Cursor cursor = helper.getDB().query(_mContext.getString(R.string.support_table), new String[]{_mContext.getString(R.string.db_support_top_line_column)}, null, null, null, null, null);
	storedMeasureList = new String[cursor.getCount()];
	int counter = 0;
	while (cursor.moveToNext()) {
	    storedMeasureList[counter] = cursor.getString(0);
	    counter++;
	}
	cursor.close();
	helper.close();
    }

    /**
     * getNextCharIndex returns the index of the first letter, or the length if there is none.
     * Subtracting one drops the space before it, or the last character when no letter follows.
     */
    private String getMeasureStartTimestamp(String line) {
	line = line.substring(getNextDigitIndex(line));//throw away "S1 08 "
	int nextDigit = getNextCharIndex(line) - 1; //there is a space at the end which has to be killed, too 
	return(line.substring(0, nextDigit));
    }

    /**
     * Digits, space, '.', ':' and '"' all lie below ';', so a date-time run is skipped as a whole.
     * The result is the length when no such character exists.
     */
    private int getNextCharIndex(String line) {
	int nextPunctuationIndex = 0;
	int length = line.length();
	while (nextPunctuationIndex < length) {
	    //stop at the first char from ';' upwards (letters, ';', '[' etc.)
	    if (line.charAt(nextPunctuationIndex) >= ';') { 
		break;
	    }
	    nextPunctuationIndex++;
	}
	return(nextPunctuationIndex);
    }
    
    private boolean isStartingWithNr(String line){
	//data lines do not start with a letter but with a dec value
	return((line.length() > 0) && (line.charAt(0) >= '0') && (line.charAt(0) <= '9'));
    }
    
    /**
     * The value starts at the first digit and ends before '%', if any. For example, "x 87%" gives
     * 87. The result is -1 when there is no digit, when the text does not parse (such as "87 V"),
     * or when it is above 100. The caller drops -1.
     */
    private float parseAkkuStr(String line) {
	Log.i(TAG, line);
	int length = line.length();
	
	int counter = 0;
	while (counter < length) {
	    if ((line.charAt(counter) >= '0') && (line.charAt(counter) <= '9')) {
		break;// counter is at the first digit
	    }
	    counter++;
	}
	if (counter >= length) {
	    return -1f;
	}
	line = line.substring(counter);
	int percentIndex = line.indexOf('%');
	float akku = -1;
	try {
	    if (percentIndex == -1) {
		akku = Float.parseFloat(line.substring(0));
	    } else {
		akku = Float.parseFloat(line.substring(0, percentIndex));
	    }
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	}
	if (akku >100) {
	    akku = -1;
	}
	return akku;
    }
    
    /**
     * The last field is ignored, the second to last is total and the third to last is used. For
     * example, "a,300,1200,9" gives {1200, 300}, which parseString sends as arg1 used and arg2
     * total.
     */
    private int[] parseMemoryValues(String line) {
	line = line.substring(0, line.lastIndexOf(','));
	
	int counter = line.lastIndexOf(',');
	String field = line.substring(counter + 1);
	int total = Integer.parseInt(field);
	
	line = line.substring(0, counter);	
		
	counter = line.lastIndexOf(',');	
	field = line.substring(counter + 1);
	int used = Integer.parseInt(field);
		
	return(new int[] {
	    total, used
	    });
    }
    
    /**
     * The counter runs from the first digit up to the next space, so a space must follow it.
     */
    private int parseEraseStatusLine(String line) {
	int nextNumberStart = getNextDigitIndex(line);
	int eraseCounter = Integer.parseInt(line.substring(nextNumberStart, line.indexOf(' ', nextNumberStart)));
	return(eraseCounter);
    }

    /**
     * With a comma the digits after the first comma count, otherwise those from the first digit.
     * Non-digits are stripped. The result is -1 when no digits remain.
     */
    private int parseListCapacity(String line) {
	int capacity = -1;
	int charIndex = line.indexOf(',');
	if (charIndex == -1) {
	    charIndex = getNextDigitIndex(line); // distinction between s0 and sa
	} else {
	    charIndex++; // jump over ','
	}
	String free = line.substring(charIndex);
	free = getCleanDecValue(free);
	try {
	    capacity = Integer.parseInt(free);
	} catch (NumberFormatException e) {
				
	}
	return capacity;
    }
    
    /**
     * Returns the label "id  timestamp" and the comment text. A comment that starts with a letter
     * is kept together with both quotes. When the first quote is not followed by one, the last
     * word before that quote is returned instead.
     */
    private String[] parseListEntry(String line) {
	int nextNumberIndex = getNextDigitIndex(line);
	int nextWhiteSpaceIndex = line.indexOf(' ', nextNumberIndex);
	String fileIdStr = line.substring(nextNumberIndex, nextWhiteSpaceIndex);
	fileIdStr = getCleanDecValue(fileIdStr);
	line = line.substring(nextWhiteSpaceIndex) + "1";//sentinel digit so the next digit search always finds one

	nextNumberIndex = getNextDigitIndex(line);//throw away 01  07 etc. 
	line = line.substring(nextNumberIndex);
	
	nextWhiteSpaceIndex = getNextCharIndex(line);//end of the timestamp
	String labelStr = null;
	if(nextWhiteSpaceIndex > 1){//more than the sentinel digit: there is a timestamp
	    labelStr = line.substring(0, nextWhiteSpaceIndex);
	    labelStr = fileIdStr + "  " + labelStr;	
	}else{
	    labelStr = fileIdStr + "  No timestamp";
	}
	line = line.substring(nextWhiteSpaceIndex) + "1";// jump over date time text, sentinel keeps the char after '"' in range
	nextWhiteSpaceIndex = line.indexOf('\"');//find first '"'
	if(nextWhiteSpaceIndex < 0){
	    return new String[] {labelStr, _mContext.getString(R.string.no_comment_text)};
	}
	char text = line.charAt(nextWhiteSpaceIndex + 1);//is it already comment or 2nd '"'???
	int endCommentIndex = nextWhiteSpaceIndex + 1;
	if(text >= 'A'){//already an comment
	    endCommentIndex = line.indexOf('\"', nextWhiteSpaceIndex + 1);//find end '"'
	}else{
	    line = line.substring(0, nextWhiteSpaceIndex);//cut at start '"'
	    nextWhiteSpaceIndex = line.lastIndexOf(' ') + 1;//start of the last word before the '"'
	    endCommentIndex = line.length() - 1;
	}
	line = line.substring(nextWhiteSpaceIndex, endCommentIndex + 1);
	return new String[] {labelStr, line};
    }
    
    /**
     * Returns the text between the first and the last '"', so the line needs at least one quote
     * pair.
     */
    private String parseLoggerId(String line) {
	line = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
	return(line);
    }
    
    /**
     * Also sets _measNr, _mRawTime and _mKomment as side effects. The returned id is the number,
     * "__" and the raw time with spaces, dots and colons turned into '_'. For example, 3 and
     * "10:20:30" give "3__10_20_30". An empty id means the line lacked a digit or a following
     * space.
     */
    private String parseMeasID(String line) {
	int firstDigitIndex = Parser.getNextDigitIndex(line);
	int nextWhiteSpaceIndex = line.indexOf(' ', firstDigitIndex);
	if((firstDigitIndex != -1) && (nextWhiteSpaceIndex != -1)){//both the measurement number and the following space must be found
	    _measNr = getCleanDecValue(line.substring(firstDigitIndex, nextWhiteSpaceIndex));
	    line = line.substring(nextWhiteSpaceIndex + 1);
	    firstDigitIndex = getNextDigitIndex(line);
	    line = line.substring(firstDigitIndex);
	    firstDigitIndex = getNextCharIndex(line);
	    _mRawTime = line.substring(0, firstDigitIndex);
	    _mRawTime = _mRawTime.trim();
	    int quote = line.indexOf('\"');
	    _mKomment = quote < 0 ? "\"\"" : line.substring(quote);//no comment: stored as an empty quoted one
	    line = _measNr + "__" + _mRawTime;
	    line = line.replace(' ', '_');//transform all space and special chars for filename
	    line = line.replace('.', '_');
	    line = line.replace(':', '_');
	}else{
	    line = "";
	}
	return(line);
    }
    
    /**
     * Size is the digits between the first space and the first comma, and the second value is the
     * digits after it. For example, "x 512,40" gives {512, 40}. A second value of 0 marks the
     * measurement as empty.
     */
    private int[] parseMeasurementSize(String line) {
	int nextNumberIndex = line.indexOf(' ');
	int lastNumberIndex = line.indexOf(',');
	String sizeStr = line.substring(nextNumberIndex, lastNumberIndex);
	sizeStr = getCleanDecValue(sizeStr);
	String freeStr = line.substring(lastNumberIndex + 1);
	freeStr = getCleanDecValue(freeStr);
	return new int[] {
	    Integer.parseInt(sizeStr), Integer.parseInt(freeStr)
	};
    }

    /**
     * The last comma field is power and the one before it is temperature. For example,
     * "o,21.5,3.2" gives {21.5, 3.2}. A field that does not parse leaves power at -10 or
     * temperature at 0.
     */
    private float[] parseOnlineMessage(String line) {
	Log.i(TAG, line);
	int beginn = line.lastIndexOf(',') + 1;

	float power = -10;
	try {
	    power = Float.parseFloat(line.substring(beginn));
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	}
	line = line.substring(0, beginn - 1);
	beginn = line.lastIndexOf(',');
	beginn++;
	Log.i(TAG, line.substring(beginn));
	float temperatur = 0;
	try {
	    temperatur = Float.parseFloat(line.substring(beginn));
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	}

	return(new float[] {
	    temperatur, power
	    });
    }
    
    /**
     * Expected tab fields are record number, date, time, milliseconds and two floats. Date and
     * time are stored only through the combined timestamp, so fields 3 to 5 map to columns 1 to 3,
     * and extra fields are ignored. On any failure the record number is queued for repair and null
     * is returned.
     */
    private ContentValues parseEntry(String line) {
	String[] colNames = _mContext.getResources().getStringArray(R.array.main_table_column_name_insert);
	ContentValues values = new ContentValues();
	String[] splitLine = line.split("\t");

	if (CRC8.isValid(line)) {
	    String dateStr = null;
	    String timeStr = null;
	    int counter = 0;		
	    try {
		while (counter < splitLine.length) {
		    switch (counter) {
		    case 0:
			int nr = Integer.parseInt(splitLine[counter]);
			values.put(colNames[counter], nr);
			break;
		    case 1:
			dateStr = splitLine[counter];
			break;
		    case 2:
			timeStr = splitLine[counter];
			break;
		    case 3:
			values.put(colNames[counter - 2], convertTimeStamp(dateStr, timeStr, splitLine[counter]));
			break;
		    case 4:
		    case 5:
			values.put(colNames[counter - 2], Float.parseFloat(splitLine[counter]));
			break;
		    }
		    counter++;
		}
		return(values);
	    } catch (NumberFormatException e) {
		_damagedLines.add(splitLine[0]);
		return(null);
	    }
	}
	Log.e(TAG, splitLine[0]);
	_damagedLines.add(splitLine[0]);
	return(null);
    }

     /**
      * Each check below is independent, so one line can trigger several branches. The order
      * matters where later checks rely on flags set earlier, such as isMeasurementList.
      */
     @Override
     protected void parseString(String line) {//here comes SemiParsed strings, one response line of the device
	
	if (line.contains(_mContext.getString(R.string.resp_akku))) {
	    float akku = parseAkkuStr(line);
	    if (akku != -1) {
		_mHandler.obtainMessage(5, Float.valueOf(akku)).sendToTarget();
	    }
	}
	if (line.contains(_mContext.getString(R.string.resp_operationg_mode))) {
	    int[] values = parseMemoryValues(line);
	    String timeRemain = parseTimeRemain(line);
	    // null when the line has not exactly 7 commas; ParserHandler then asks again.
	    if(timeRemain != null && !timeRemain.equalsIgnoreCase("0") && !isMeasure(line)){
		timeRemain = "0";
	    }
	    _mHandler.obtainMessage(10, values[1], values[0], timeRemain).sendToTarget();
	}
	if (line.contains(_mContext.getString(R.string.resp_start_measure)) && line.contains(_mContext.getString(R.string.resp_measure_started))) {
	    String message = getMeasureStartTimestamp(line);
	    _mHandler.obtainMessage(11, message).sendToTarget();
	}
	if(line.contains(_mContext.getString(R.string.resp_measure_stop)) && line.contains("OK")){
	    _mHandler.obtainMessage(-4).sendToTarget();
	}
	if (line.contains(_mContext.getString(R.string.resp_mesure_list))) {
	    if (line.contains(_mContext.getString(R.string.resp_block_start))){
		isMeasurementList = true;
		nrOfLines = parseListCapacity(line);
		count = 0;
		// The arrays are sized from the capacity in the start line, and count restarts so entries
		// fill them from index 0.
		_labelList = new String[nrOfLines];
		_infoList = new String[nrOfLines];
		getDbEntries();
	    }
	    if (line.contains(_mContext.getString(R.string.resp_block_end))){
		isMeasurementList = false;
		Vector<Object> data = new Vector<Object>(2);
		// Only the count entries actually received are copied, so unused capacity is not sent.
		String[] list = new String[count];
		String[] comments = new String[count];
		int c = 0;
		while (c < count) {
		    list[c] = _labelList[c];
		    comments[c] = _infoList[c];
		    c++;
		}
		data.add(list);
		data.add(comments);
		_mHandler.obtainMessage(6, data).sendToTarget();
		count = 0;
	    }
	    if(line.contains(_mContext.getString(R.string.resp_measure_active))) {
		_mHandler.obtainMessage(8).sendToTarget();
	    }
	    if(line.contains(_mContext.getString(R.string.resp_string_keine)) || line.contains(_mContext.getString(R.string.resp_string_data))){//if measurelist is empty canelling parsing cause no response is nessacary
	    	_mHandler.obtainMessage(13).sendToTarget();
	    }
	}
	
	if(line.contains(_mContext.getString(R.string.resp_measure_string)) && isMeasurementList){//if measurlist
	    String[] data = parseListEntry(line);
	    _labelList[count] = data[0];
	    _infoList[count] = data[1];
	    count++;
	}
	if (line.contains(_mContext.getString(R.string.resp_measure_size))) {
	    int[] msize = parseMeasurementSize(line);
	    // The second size value doubles as the empty flag: 0 sets measureEmpty to 1 for
	    // createDBTable and for message 1.
	    nrOfLines = msize[1];
	    if(nrOfLines == 0){
		measureEmpty = 1;
	    }else{
		measureEmpty = 0;
	    }
	    _counter = 0;//to be sure the parsing starts from beginning
	    _mHandler.obtainMessage(7, msize[0], msize[1]).sendToTarget();
	}
	if (line.contains(_mContext.getString(R.string.resp_online_out))) {
	    float[] values = parseOnlineMessage(line);
	    Intent intent = new Intent();
	    intent.putExtra("online_trekking", values);
	    intent.setAction("com.cytelin.gui.ONLINE_EVENT_OCCURES");			
	    _mContext.sendBroadcast(intent);
	}
	if (line.contains(_mContext.getString(R.string.resp_measure_data))) {
	    // Repair requests produce data blocks too, so the start message is suppressed while
	    // _damageRep is set.
	    if ((line.contains(_mContext.getString(R.string.resp_block_start))) && (_damageRep == false)) {
		_mHandler.obtainMessage(1, measureEmpty, 0).sendToTarget();
	    }
	    if (line.contains(_mContext.getString(R.string.resp_block_end))) {
		if((getMode() != -2) && (getMode() != -1)){
		    Log.d(TAG, "counter: " + _counter + " lines: " + nrOfLines);
		    if (_damageRep == false) {
			// A first pass with failed rows starts a repair round instead of reporting completion.
			if (_damagedLines.size() > 0) {
			    _damageRep = true;
			    getDamagedLines();
			}else{
			    // Both branches report completion with the table id, but only a positive
			    // getCount() closes the helper here.
			    if(getCount() < 1){
				_mHandler.obtainMessage(2, _tableID).sendToTarget();
			    }else{
				_mHandler.obtainMessage(2, _tableID).sendToTarget();
				_dbHelper.close();
			    }
			}
		    } else {
			// While re-requested rows are still outstanding, only newly failed rows trigger
			// another round. If none failed, nothing happens until more rows arrive.
			if (mDamageCounter > 0) {
			    if(_damagedLines.size() > 0){
				getDamagedLines();
			    }
			} else {//repaired: ready for the next read-out, as after a clean one
			    Log.i(TAG, "parse finished");
			    _mHandler.obtainMessage(2, _tableID).sendToTarget(); 
			    _damageRep = false;
			    _dbHelper.close();
			}
		    }
		}else{//cancel parser
		    _mHandler.obtainMessage(getMode()).sendToTarget();
		}			
	    }
	}
	// Outside a list and outside repair, a measurement line names the next read-out. Inside a list
	// the same text is a list entry.
	if (line.contains(_mContext.getString(R.string.resp_measure_string)) && isMeasurementList == false && _damageRep == false) {//get measure Id
	    _formattedMId = parseMeasID(line);
	}
	if (line.contains(_mContext.getString(R.string.resp_series_nr)) && _damageRep == false) {//get LoggerID
	    _rawLogId = parseLoggerId(line);
	}
	if (line.contains(_mContext.getString(R.string.resp_data_format)) && _damageRep == false) {//create table if nessesary according to labels
	    _rawLabels = line;
	    createDBTable();
	}
	// _counter counts every valid row, even when cancelled. Only uncancelled rows are inserted and
	// reported with message 9.
	if (isStartingWithNr(line)) {//is there a data set??
	    ContentValues entry = parseEntry(line);
	    if(entry != null){
		_counter++;
	    	if((getMode() != -1) && (getMode() != -2)){
	    	    _dbHelper.insertEntry(_tableID, entry);
	    	    _mHandler.obtainMessage(9, _counter, 0).sendToTarget();
	    	    if (mDamageCounter != 0) {
	    		mDamageCounter--;
	    	    } 
	    	}
	    }
	}
	if(line.contains(_mContext.getString(R.string.resp_erase_memory))){
	    if(line.contains(_mContext.getString(R.string.resp_block_start))){
        	// ERASE_BEGIN goes in arg1 of message 12.
        	_mHandler.obtainMessage(12, ERASE_BEGIN, 1024).sendToTarget();
	    }
	    if(line.contains(_mContext.getString(R.string.resp_block_end))){
	        _mHandler.obtainMessage(12, ERASE_FINISH, 0).sendToTarget();
	    }
	}
	if(line.contains(_mContext.getString(R.string.resp_erase_line))){
	    int currentCount = parseEraseStatusLine(line);
	    // Erase progress reuses message 9 with the device's current count as arg1.
	    _mHandler.obtainMessage(9, currentCount, 0).sendToTarget();
	}
	if(line.contains(_mContext.getString(R.string.resp_unknown_com))){
	    _mHandler.obtainMessage(-5, 0, 0).sendToTarget();
	}
	// Message -6 is used when the unknown-parameter reply concerns the erase command; all other
	// cases use -5.
	if(line.contains(_mContext.getString(R.string.resp_unknown_param)) && !line.contains(_mContext.getString(R.string.resp_unknown_eprom))){
	    if(line.contains(_mContext.getString(R.string.resp_erase_memory))){
		_mHandler.obtainMessage(-6, 0, 0).sendToTarget();
	    }else{
		_mHandler.obtainMessage(-5, 0, 0).sendToTarget();
	    }
	}
     }
     
     /**
      * The first comma field after the first space is read as an int. Only its lowest byte is
      * checked for the measuring state.
      */
     private boolean isMeasure(String line){
	 line = line.substring(line.indexOf(' ') + 1);
	 StringTokenizer token = new StringTokenizer(line,  ",");
	 String state = token.nextToken(); 
	 // the first comma separated value is a bit field of states
	 int rep = Integer.parseInt(state);
	 byte[] bs = toBytes(rep);
	 
	 return isMeasureState(bs[3]);
     }
     
     /**
      * Big-endian split: index 0 is the highest byte and index 3 the lowest. For example, 0x0118
      * gives {0, 0, 1, 24}.
      */
     public static byte[] toBytes(int i)
     {
	   byte[] result = new byte[4];

	   result[0] = (byte) (i >> 24);
	   result[1] = (byte) (i >> 16);
	   result[2] = (byte) (i >> 8);
	   result[3] = (byte) i;

	   return result;
     }

     /**
      * Bits are numbered from the most significant bit, so bit 3 is mask 16 and bit 4 is mask 8.
      * Both must be set: 24 gives true, while 16 alone gives false.
      */
     public static boolean isMeasureState(byte b)
     {
    	 int bit = 0;
    	 boolean measur = false;
    	 boolean target = false;
	   for (int i = 128; i > 0; i >>= 1, bit++){ 

	       if((i & b) != 0){
		   if(bit == 3){
		       measur = true;
		   }	
		   if(bit == 4){
		       target = true;
		   }
		   Log.i(TAG,"bit "+bit+" = 1");
	       }else{
		   Log.i(TAG,"bit "+bit+" = 0");
	       }
	   }
	   if(measur && target){
	       return true;
	   }
	   return false;
     }
     
     /**
      * Needs exactly seven commas and text after the last one. The digits of that text are
      * returned, so ",45s" gives "45" and ",s" gives an empty string. Otherwise the result is
      * null.
      */
     private String parseTimeRemain(String line) {
	int count = 0;
	int length = line.length();
	for (int c = 0; c < length; c++) {
	    if (line.charAt(c) == ',') {
		count++;
	    }

	}
	if (count != 7) {
	    return null;
	}
	count = line.lastIndexOf(',');
	if (count >= line.length() - 1) {
	    return null;
	}
	line = line.substring(count + 1);
	line = getNumber(line);
	return line;
    }
     
     private String getNumber(String value){
	int counter = 0;
	StringBuilder cleanValue = new StringBuilder(3);
	int length = value.length();
	while (counter < length) {
	    if ((value.charAt(counter) >= '0') && (value.charAt(counter) <= '9')) {// skip all which is not a dec value
		cleanValue.append(value.charAt(counter));
	    }
	    counter++;
	}
	return cleanValue.toString();
     }
     
     /**
      * commit writes synchronously, so the current table id is stored before table creation
      * continues.
      */
     private void storeTableId(String tableId){
	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_mContext);
	 SharedPreferences.Editor editor = prefs.edit();
	 editor.putString(_mContext.getString(R.string.current_db_table), tableId);
	 editor.commit();
     }
}

package com.cytelin.tuberlog2.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.util.MyDBHelper;
import com.cytelin.tuberlog2.util.RingBufferString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class XmlExportService extends IntentService {

    private static final String TAG = "XES";
    private static final boolean D = false;

    /** Writer modes: plain readouts, single-event markers, period events **/
    private static final int COMMON = 30, MARKER = 31, RERUN = 32;
    private int mMode;
    private static final int LAST = 2;

    private int status; // == Reader state

    private PrepareThread mPreparethread;
    private DbReader mReaderThread;
    private MyWriter mWriterThread;

    private Converter mConverter;
    private MyDBHelper mDbHelper;
    private SQLiteDatabase mDB;

    private Context mContext;
    private String endP;
    private String startP;
    private String[] mItem;

    private String mKomment;

    private XmlSerializer mSerializer;

    private static final String[] ENG_COLUMN_LAB = {"Impact_x0020_No",
        "Date", "Time", "Milliseconds", "Timestamp",
        "Impact_x0020_force_x0020__x0028_g_x0029_",
        "Temperature_x0020__x0028__x00B0_C_x0029_"};

    private static final String[] FR_COLUMN_LAB = {"Impact_x0020_No",
        "Date", "Time", "Milliseconds", "Timestamp",
        "Impact_x0020_force_x0020__x0028_g_x0029_",
        "Temperature_x0020__x0028__x00B0_C_x0029_"};

    private static final String[] ES_COLUMN_LAB = {"N\u00FAmero_x0020_de_x0020_impacto",
        "Fecha", "Hora",
        "Milisegundos",
        "Fecha_x0020_y_x0020_hora",
        "Fuerza_x0020_del_x0020_impacto_x0020__x0028_g_x0029_",
        "Temperatura_x0020__x0028__x00B0_C_x0029_"};

    public XmlExportService() {
        super("XmlExport");
    }

    private synchronized int getState(){
        return status;
    }

    private synchronized void setState(int state) {
        status = state;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String db_table = intent.getStringExtra("db_table");
        mContext = getApplicationContext();
        mConverter = new Converter(mContext);
        mSerializer = Xml.newSerializer();

        mPreparethread = new PrepareThread(mContext, db_table);
        mPreparethread.start();
    }

    private synchronized void startReader(Cursor res, RingBufferString buff) {
        if (mPreparethread != null) {
            mPreparethread.interrupt();
            mPreparethread = null;
        }
        if (mReaderThread != null) { 
            mReaderThread.interrupt();
            mReaderThread = null;
        }
        mReaderThread = new DbReader(res, buff);
        mReaderThread.start();
    }

    private synchronized void startWriter(RingBufferString buffer, String db_table, SQLiteDatabase db, int[] par) {
        if (mPreparethread != null) {
            mPreparethread.interrupt();
            mPreparethread = null;
        }
        if (mWriterThread != null) {
            mWriterThread.interrupt();
            mWriterThread = null;
        }
        mWriterThread = new MyWriter(buffer, db_table, par);
        mWriterThread.start();
    }

    private void closeDB() {
        mDB.close();
        mDbHelper.close();
    }

    private void close() {
        if (mPreparethread != null) {
            mPreparethread.interrupt();
            mPreparethread = null;
        }
        if (mReaderThread != null) { 
            mReaderThread.interrupt();
            mReaderThread = null;
        }
        if (mWriterThread != null) {
            mWriterThread.interrupt();
            mWriterThread = null;
        }
        closeDB();
    }
    
    private class PrepareThread extends  Thread {

        private Context myAppContext;
        private RingBufferString mBuff;
        private String tableLabel;

        protected PrepareThread(Context context, String db_table) {

            tableLabel = db_table;
            myAppContext = context;
        }

        @Override
            public void run() {

                mDbHelper = new MyDBHelper(myAppContext);
                tableLabel = mDbHelper.getTableID(myAppContext);

                final String[] mainColumns = myAppContext.getResources()
                    .getStringArray(R.array.main_table_column_name_insert);

                Cursor mRes;

                mDB = mDbHelper.getReadableDatabase();
                mRes = mDB.query("support_table", 
                        null,
                        "formatted_tableId=?",
                        new String[] { tableLabel }, null, null, null);

                mRes.moveToFirst();
                mKomment = mRes.getString(2);
                mKomment = mKomment.substring(mKomment.indexOf('"') + 1,
                        mKomment.lastIndexOf('"'));
                mRes.close();

                mRes = mDB.query(tableLabel,
                        null,
                        null, null, null, null,
                        mainColumns[0]);

                // A table with no rows has no last row, and no period that would end there.
                if (mRes.moveToLast()) {
                    endP = "0;" + mRes.getString(1).replace('.', '-') + ";0";
                }
                mRes.moveToFirst();
                mRes.moveToPrevious();

                Cursor markersc = mDB.query(tableLabel,
                        null,
                        mainColumns[0] + "='-2'",
                        null, null, null,
                        mainColumns[1]);

                Cursor periodsc = mDB.query(tableLabel,
                        null,
                        mainColumns[0] + "='-1'",
                        null, null, null,
                        mainColumns[1]);

                int[] par = {markersc.getCount(),
                    periodsc.getCount()};

                if (par[0] == 0) {
                    if (par[1] == 0) { mMode = COMMON; }
                    else { mMode = RERUN; }
                } else { mMode = MARKER; }
                markersc.close();
                periodsc.close();

                int size = Math.round(mRes.getCount()/2f);
                mBuff = new RingBufferString(size);

                synchronized (XmlExportService.this) {
                    mPreparethread = null;
                }

                startWriter(mBuff, tableLabel, mDB, par);
                // Without its file the writer has ended: nothing is read for it.
                if (!mWriterThread.onWrite) {
                    mRes.close();
                    closeDB();
                    return;
                }
                startReader(mRes, mBuff);
            }
    }

    private class MyWriter extends Thread {
        private RingBufferString myBuffer;
        private boolean onWrite = true;
        private FileOutputStream mOut;
        private int mCounter;
        private int[] mEventCounts;

        protected MyWriter(RingBufferString buff, String db_table, int[] par) {

            myBuffer = buff; 
            mEventCounts = par;
            constructXMLHeader(db_table);
        }

        private void constructXMLHeader(String tableLabel) {

            String[] parse = mConverter.getTableNameSplit(tableLabel);
            startP = parse[1];
            String locale = Locale.getDefault().getDisplayLanguage();
            String lang;

            if (locale.equals("Deutsch")) {
                lang = "de-DE";
                String[] labels = getColumnLabels(mDB, mContext, tableLabel);
                mItem = new String[labels.length + 1];
                System.arraycopy(labels, 0, mItem, 0, 4);
                mItem[4] = "Zeitstempel";
                System.arraycopy(labels, 4, mItem, 5, 2);
                
            } else {
                if (locale.equalsIgnoreCase("espa\u00F1ol")) {
                    lang = "es-ES";
                    mItem = new String[ES_COLUMN_LAB.length];
                    System.arraycopy(ES_COLUMN_LAB, 0, mItem, 0, mItem.length);
                } else {
                    if (locale.equalsIgnoreCase("fran\u00E7ais")) {
                        lang = "fr-FR";
                        mItem = new String[FR_COLUMN_LAB.length];
                        System.arraycopy(FR_COLUMN_LAB, 0, mItem, 0, mItem.length);
                    } else {
                        lang = "en-GB";
                        mItem = new String[ENG_COLUMN_LAB.length];
                        System.arraycopy(ENG_COLUMN_LAB, 0, mItem, 0, mItem.length);
                    }
                }
            }

            final String[] par = mContext.getResources()
                .getStringArray(R.array.dataset_param);

            File root = Environment.getExternalStorageDirectory();
            File app_dir = new File(root + "/TuberLog/");
            app_dir.mkdirs();
            File file = new File(app_dir, tableLabel + ".xml");

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                onWrite = false;
                return;
            }
            mOut = os;
            try {
                mSerializer.setOutput(os, "UTF-8");
                mSerializer.startDocument(null, true);
                mSerializer.startTag("", "NewDataSet");

                for (int i=0; i < parse.length; i +=1) {
                    mSerializer.attribute("", par[i], parse[i]);
                }
                mSerializer.attribute("", "MeasurementSeriesIdentifier",
                        mKomment);

                mSerializer.startTag("", "xs:schema");
                mSerializer.attribute("", "id", "NewDataSet");
                mSerializer.attribute("", "xmlns", "");
                mSerializer.attribute("", "xmlns:xs",
                        "http://www.w3.org/2001/XMLSchema");
                mSerializer.attribute("", "xmlns:msdata",
                        "urn:schemas-microsoft-com:xml-msdata");
                mSerializer.startTag("", "xs:element");
                mSerializer.attribute("", "name", "NewDataSet");
                mSerializer.attribute("", "msdata:IsDataSet", "true");
                mSerializer.attribute("", "msdata:MainDataTable", "ReadOut");
                mSerializer.attribute("", "msdata:Locale", lang);
                mSerializer.startTag("", "xs:complexType");
                mSerializer.startTag("", "xs:choice");
                mSerializer.attribute("", "minOccurs", "0");
                mSerializer.attribute("", "maxOccurs", "unbounded");
                mSerializer.startTag("", "xs:element");
                mSerializer.attribute("", "name", "ReadOut");
                mSerializer.attribute("", "msdata:CaseSensitive", "False");
                mSerializer.attribute("", "msdata:Locale", lang);
                mSerializer.startTag("", "xs:complexType");
                mSerializer.startTag("", "xs:sequence");
                final String[] elem_par = mContext.getResources()
                    .getStringArray(R.array.element_param);
                final String[] elem_type = mContext.getResources()
                    .getStringArray(R.array.element_type_value);

                for (int i=0; i < mItem.length; i +=1) {
                    mSerializer.startTag("", "xs:element");
                    mSerializer.attribute("", elem_par[0], mItem[i]);
                    mSerializer.attribute("", elem_par[1], elem_type[i]);
                    mSerializer.attribute("", elem_par[2], "0");
                    mSerializer.endTag("", "xs:element");
                }
                mSerializer.endTag("", "xs:sequence");
                mSerializer.endTag("", "xs:complexType");
                mSerializer.endTag("", "xs:element");

                mSerializer.endTag("", "xs:choice");
                mSerializer.endTag("", "xs:complexType");
                mSerializer.endTag("", "xs:element");
                mSerializer.endTag("", "xs:schema");
                mSerializer.flush();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private String[] getColumnLabels(SQLiteDatabase db,
                Context context, String tableLabel) {

            Cursor res = db.query(context.getString(R.string.support_table),
                    new String[] { context.getString(R.string.db_raw_label) },
                    context.getString(R.string.db_formatted_tableId) +
                    "=?", new String[] { tableLabel }, null, null, null);

            res.moveToNext();
            String str = res.getString(0);
            res.close();

            int char_count = mConverter.getNthIndexOf('\t',
                    30, str.toCharArray());
            String[] labels = new String [char_count];
            int cursor;

            for (int i = 0; i < char_count; i += 1) {
                cursor = str.indexOf('\t');
                String column = str.substring(0, cursor);
                if (column.indexOf('(') != -1) {
                    labels[i] = column.substring(0, column.indexOf('('));
                } else {
                    labels[i] = column.replace(' ', '_');
                }
                str = str.substring(cursor + 1);
            }
            return labels;
        }

        private String[] getCommonValues(String line) {

            String[] arr = getValues(line);
            String[] result = new String
                [mConverter.getNthIndexOf(';', 20, line.toCharArray()) + 3];

            int index = line.indexOf(';');
            result[0] = line.substring(0, index);
            line = line.substring(index + 1);

            index = line.indexOf('T');
            result[1] = line.substring(0, index) + "T00:00:00";

            line = line.substring(index);
            index = line.indexOf(':');
            result[2] = "P" + line.substring(0, index) + "H";

            line = line.substring(index + 1);
            index = line.indexOf(':');
            result[2] += line.substring(0, index) + "M";

            line = line.substring(index + 1);
            index = line.indexOf('-');
            result[2] += line.substring(0, index) + "S";

            line = line.substring(index + 1);
            index = line.indexOf(';');
            result[3] = line.substring(0, index);

            line = line.substring(index + 1);

            result[4] = arr[1].replace(' ', 'T');

            for (int i = 0; i < result.length - 5; i += 1) {
                index = line.indexOf(';');
                result[i + 5] = line.substring(0, index).replace(',','.');
                line = line.substring(index + 1);
            }
            return result;
        }

        private String[] getValues(String str) {

            int position = mConverter.getNthIndexOf(';', 20, str.toCharArray());
            String[] arr = new String[position];
            int cursor;

            for (int i = 0; i < position; i += 1) {
                cursor = str.indexOf(';');
                arr[i] = str.substring(0, cursor);
                str = str.substring(cursor+ 1);
            }
            String temp = arr[1];
            int last = temp.lastIndexOf('-');
            arr[1] = temp.substring(0, last) + '.' + temp.substring(last+1);

            return arr;
        }

        public void run() {

            while (onWrite) {
                try {
                    if (myBuffer.hasMoreElements()) { 

                        String strElement = myBuffer.getNextElement();

                        switch(mMode) {
                            case COMMON:
                                String[] common = getCommonValues(strElement);
                                mSerializer.startTag("", "ReadOut");

                                for (int i = 0; i < mItem.length; i += 1) {
                                    mSerializer.startTag("", mItem[i]);
                                    mSerializer.text(common[i]);
                                    mSerializer.endTag("", mItem[i]);
                                }
                                mSerializer.endTag("", "ReadOut");
                                break;

                            case MARKER:
                                String[] markers = getValues(strElement);
                                String[] param = mContext.getResources()
                                    .getStringArray(R.array.marker_param);
                                if (mCounter == 0) {
                                    mSerializer.startTag("", "SingleEvents");
                                }
                                mCounter += 1;
                                mSerializer.startTag("", "Event");
                                mSerializer.attribute("", param[0], "" +
                                        mCounter);
                                mSerializer.attribute("", param[1], "" +
                                        markers[1]);
                                mSerializer.endTag("", "Event");

                                if (mCounter == mEventCounts[0]) {
                                    mSerializer.endTag("", "SingleEvents");
                                    mCounter = 0;
                                    if (mEventCounts[1] != 0) {
                                        mMode = RERUN;
                                    } else { mMode = COMMON; }
                                }
                                break;

                            case RERUN:
                                String[] periods = getValues(strElement);
                                String[] per_param = mContext.getResources()
                                    .getStringArray(R.array.period_param);
                                if (mCounter == 0) {
                                    mSerializer.startTag("", "PeriodEvents");
                                    startP = startP.replace(' ', 'T');
                                }
                                mCounter +=1;
                                mSerializer.startTag("", "Event");
                                mSerializer.attribute("", per_param[0], "" +
                                        mCounter);
                                mSerializer.attribute("", per_param[1], startP);
                                mSerializer.attribute("", per_param[2],
                                        periods[1]);
                                mSerializer.endTag("", "Event");
                                startP = periods[1];

                                if (mCounter == mEventCounts[1]) {
                                    String[] par = getValues(endP);
                                    endP = par[1].replace(' ', 'T');
                                    mSerializer.startTag("", "Event");
                                    mCounter += 1;
                                    mSerializer.attribute("", per_param[0], "" +
                                            mCounter);
                                    mSerializer.attribute("", per_param[1], startP);
                                    mSerializer.attribute("", per_param[2], endP);
                                    mSerializer.endTag("", "Event");
                                    mSerializer.endTag("", "PeriodEvents");
                                    mCounter = 0; mMode = COMMON;
                                }
                                break;
                        }

                        mSerializer.flush();
                        Log.d("written()", "");

                    } else { 
                        if (XmlExportService.this.getState() == LAST && !myBuffer.hasMoreElements()) {

                            mSerializer.endDocument();
                            mSerializer.flush();
                            mOut.close();
                            onWrite = false;
                            close();
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "writingLinetoFile", e);
                }
            }
        }
    }

    private class DbReader extends Thread {
        private Cursor myCursor;
        private RingBufferString myBuffer;

        protected DbReader(Cursor res, RingBufferString buff) { 

            myCursor = res;
            myBuffer = buff; 
        }

        public void run() {
            String strElem;

            while (myCursor.moveToNext()) {

                if (!myBuffer.bufferFull()) {
                    strElem = getLine();
                    myBuffer.putElement(strElem);
                } else { 
                    myCursor.moveToPrevious();
                    yield();
                }
            }

            setState(LAST);
            myCursor.close();
            closeDB();
        }

        private String getLine() {

            NumberFormat formatter = new DecimalFormat("#000.00");
            int counter = myCursor.getInt(0);
            String timestamp = parseTime(myCursor.getString(1));
            String strElem;

            strElem = counter +
                ";" + timestamp +
                ";" + formatter.format(myCursor.getDouble(2)) + 
                ";" + formatter.format(myCursor.getDouble(3)) +
                ";\r\n";
            return strElem;
        }


        private String parseTime(String time) {
            return time.replace('.','-').replace(' ', 'T');
        }
    }
}

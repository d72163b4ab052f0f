/*
 * Drives an OBD-II adapter over a Bluetooth serial link and shows the vehicle data it reads.
 * Commands go out through sendMessage, and every reply, write acknowledgement or connection change
 * comes back to the Handler. The Handler parses the reply, moves a numbered initialization
 * sequence forward, and sends the next command. A spinner switches between four panels. Switching
 * into or out of the streaming panel runs a step-by-step command sequence that turns the adapter's
 * monitor mode on or off. All parsing, sequencing and UI updates share the public int fields, so
 * the order of replies decides which command is sent next.
 */
package com.evritia.ecosync;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This is the main Activity that displays the current chat session.
 */
@SuppressLint("HandlerLeak")
public class BluetoothChat extends Activity {
    /**
     * Initialization step counter, where 0 means idle. Odd values send a command from the switch
     * after the Handler's message switch and then become even. Each read reply adds one, making
     * the value odd again. So 1 sends AT E0 and waits at 2, and the reply moves it to 3, which
     * sends the header.
     */
    public int initState = 0;
    public int retryCount = 0;
    public int okFlag = 0;
    public String lastOutgoing = "";
    public int viewMode = 0;
    public int connected = 0;
    public int pidIndex = 1;
    /**
     * Counts writes during the monitor enter and exit sequences. Each write acknowledgement adds
     * one while it is above 0, and a read reply moves pendingPoll on only once this counter has
     * passed it.
     */
    public int pendingCommand = 0;
    public int idleCount = 0;
    public String vin = "";
    public String ecuName = "NA";
    public String protocolName = "NA";
    public String calibrationId = "NA";
    public int statusCode = 0;
    public int osValue = 0;
    public int calcLoad = 0;
    public int reservedQ = 0;
    public int fuelSystemStatus = 0;
    public int reservedS = 0;
    public int fuelPressureKpa = 0;
    public int catalystTempF = 0;
    public int reservedV = 0;
    public int evapPurge = 0;
    public int tankPressurePsi = 0;
    public int fuelLevelPct = 0;
    public int railPressure = 0;
    public int timeoutMs = 200;
    public int vinRetryCount = 0;
    public int shortFuelTrim1 = 0;
    public int shortFuelTrim2 = 0;
    public int longFuelTrim1 = 0;
    public int longFuelTrim2 = 0;
    public int engineRpm = 0;
    public int coolantTempF = 0;
    public int reservedI = 0;
    public int o2Voltage1 = 0;
    public int o2Voltage3 = 0;
    public int o2Voltage2 = 0;
    public int o2Voltage4 = 0;
    public double injectionTime1 = 0;
    public double injectionTime2 = 0;
    public int calcLoadPct = 0;
    public int reservedQ2 = 0;
    public int reservedR = 0;
    public String currentHeader = "";
    public int monitorMode = 0;
    /**
     * Set to 1 by every read reply and to 0 by each command sent from the sequences. Automatic
     * follow-up requests at the end of handleMessage go out only while it is 1.
     */
    public int readyToSend = 1;
    public int osRetryCount = 0;
    public int pressureHighThreshold = 0;
    public int pressureLowThreshold = 0;
    /**
     * Current step of the monitor enter or exit sequence, where 0 means no sequence is running.
     * The Handler resets it once it passes 12.
     */
    public int pendingPoll = 0;
    /**
     * Subtracting 16777216 is the same as adding 0xFF000000 in int arithmetic, so each colour
     * becomes a fully opaque ARGB value for setTextColor.
     */
    public int colorHigh = Integer.parseInt("f34444",16)-16777216;
    public int colorLow = Integer.parseInt("ffe14c",16)-16777216;
    public int colorNormal = Integer.parseInt("c9c9c9",16)-16777216;

    // Name of the connected device
    private String deviceName = null;

    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;

    // Member object for the chat services
    private BluetoothService chatService = null;
	private ArrayAdapter<String> messageAdapter;
	private ListView messageListView;
	private StringBuffer outStringBuffer;
	private Spinner modeSpinner;

    	
    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) { 
		// Stored before the connection check, so it records the attempt even when nothing is
		// written.
		lastOutgoing = message;
        // Check that we're actually connected before trying anything
        Log.d("BluetoothChat", "Message Out= " + message);
    	// 3 is the same state value the Handler treats as connected. In any other state the text
    	// is dropped with a toast and is not queued.
    	if (chatService.getState() != 3) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            chatService.write(send);

            // Reset out string buffer to zero
            outStringBuffer.setLength(0);
        } 
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler handler = new Handler() {
        // Runs on the UI thread for every BluetoothService callback. The message switch parses the
        // input first. Then the initialization switch may send the next setup command, the display
        // is refreshed, and at most one polling command per view mode is sent. Because each reply
        // triggers the next command, the request and reply chain runs with no timer.
        @Override
        public void handleMessage(Message msg) {
    		TextView rxView = (TextView) findViewById(R.id.RXView2);
    		TextView vinView = (TextView) findViewById(R.id.vin);
    		TextView osView = (TextView) findViewById(R.id.os);
    		TextView ecoverView = (TextView) findViewById(R.id.ecover);
    		TextView altTimeView = (TextView) findViewById(R.id.alttime);
    		TextView petTimeView = (TextView) findViewById(R.id.pettime);

            switch (msg.what) {

                case 1: // state change
                	Log.i("BluetoothChat","MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            setSubtitle(getString(R.string.title_connected_to, deviceName));
                            messageAdapter.clear();
                            // Starting at 1 makes the switch after this one send AT E0 right away,
                            // which begins the setup chain.
                            initState=1;
                            connected=1;
                            break;
                        case 2: // connecting
                            setSubtitleRes(R.string.title_connecting);
                            connected=0;
                            break;
                        case 1: // listening
                        case 0: // idle
                            setSubtitleRes(R.string.title_not_connected);
                            connected=0;
                            break;
                    }
                    break;
                case 3: // message written
                    byte[] writeBuf = (byte[]) msg.obj;
                    Log.d("BluetoothChat", "Message_Write = " + writeBuf);
                    // Only counts writes while a monitor sequence is active. pendingCommand is 0
                    // in every other case.
                    if(pendingCommand>0) { pendingCommand++; }
                    break;
                case 2: // message read
                    String responseString = "";
                	String[] Msgs = null;
                    byte[] readBuf = (byte[]) msg.obj;
                    readyToSend = 1;
                    // Construct a string from the valid bytes in the buffer
                	responseString = new String(readBuf, 0, msg.arg1);
                	
                	String outMsg = "";
                	
                	// While monitoring in the streaming view, a reply can hold several frames
                	// separated by carriage returns. Each frame is parsed in turn, and only the
                	// first frame is tested for STOPPED or OK.
                	if(monitorMode==1 && viewMode==2) { Msgs = responseString.split("\r"); outMsg=Msgs[0];}
                	else{ outMsg = responseString.trim();Msgs = new String[] { outMsg }; } 
                	// Advances the monitor sequence step only once the write counter shows that
                	// the command for this step has gone out. For example, with pendingPoll 1 and
                	// pendingCommand 2 after one write, pendingPoll becomes 2.
                	if(pendingPoll>0 && pendingCommand>pendingPoll) { pendingPoll++; }
                	if(pendingPoll>12) { pendingPoll=0; }
                	// Counts this reply as the answer to the last setup command, making the
                	// counter odd so the next command is sent.
                	if(initState>0) { initState++; }                	
                	// A single-frame STOPPED reply during setup undoes the increment just made, so
                	// the state machine keeps waiting for a real answer. This is allowed up to 10
                	// times in total until retryCount is cleared at step 17.
                	if(outMsg.contains("STOPPED") && Msgs.length<2 && retryCount<10 && initState>2){

                        retryCount++;
                        initState--;                	    
                	}
            		else if(outMsg.contains("OK") && outMsg.contains("7E0")){ okFlag=1; }
            		else if (monitorMode==1 && Msgs.length>0){ 
                        for(String frame: Msgs) {
                        	String[] mvals = frame.split(" "); 
                        	String mode = ""; String pid = "";
                    		// pid is read before mode. If the frame has fewer than two tokens,
                    		// mode stays empty and the frame is skipped.
                    		try { pid = mvals[1]; mode = mvals[0];}
                    		catch(Exception ex){ }

                    		if(mode.equals("41") || mode.equals("62")){
                            	// Drops the mode and PID tokens so that mvals2 holds only data
                            	// bytes. A frame of exactly "41 0C" gives an empty array, and the
                            	// parse below then throws into its catch.
                            	int newlen = mvals.length - 2;
                           		String[] mvals2 = new String[newlen];
                            	for (int m2 = 0; m2 < newlen; m2++) {
                            		try { mvals2[m2] = mvals[m2 + 2];}
                            		catch(Exception ex){ }
                            	}
                            	int incVal = Integer.parseInt(pid, 16);
                            	// For mode 62 frames, the first data byte picks which injection
                            	// value the next two bytes fill. For example, C3 01 00 gives
                            	// injectionTime1 = 256 * 0.015024 = 3.846144.
                            	if(mode.equals("62") && pid.equals("12")) {
                            		try {
                                    	switch(Integer.parseInt(mvals2[0], 16)) {
                                    	
                                    	case 195:
                                    		injectionTime1 = (Integer.parseInt(mvals2[1], 16)*256+Integer.parseInt(mvals2[2], 16))*0.015024;
                                    		break;
                                    	case 196:
                                    		injectionTime2 = (Integer.parseInt(mvals2[1], 16)*256+Integer.parseInt(mvals2[2], 16))*0.015024;
                                    		break;
                                    	}
                            		}
                            		catch(Exception ex){ }
                            	}
                        		if(mode.equals("41")){
                        			try {
                                	switch(incVal){
                                	case 4:
                                		// Scales the byte to 0..100 with integer division. For
                                		// example, 0x80 = 128 gives 12800 / 255 = 50.
                                		calcLoadPct = Integer.parseInt(mvals2[0], 16)*100/255;
                                		break;
                                	case 5:
                                		// Converts the byte to Fahrenheit. For example, 0x5A = 90
                                		// gives (50 * 9) / 5 + 32 = 122.
                                		coolantTempF = (((Integer.parseInt(mvals2[0], 16)-40)*9)/5+32);
                                		break;
                                	case 6:
                                		// The trim formulas centre on 128. For example, 0x90 = 144
                                		// gives 16 * 100 / 128 = 12, truncated by integer
                                		// division, and 0x00 gives -100.
                                		shortFuelTrim1 = ((Integer.parseInt(mvals2[0], 16)-128)*100/128);
                                		break;
                                	case 7:
                                		longFuelTrim1 = ((Integer.parseInt(mvals2[0], 16)-128)*100/128);
                                		break;
                                	case 8:
                                		shortFuelTrim2 = ((Integer.parseInt(mvals2[0], 16)-128)*100/128);
                                		break;
                                	case 9:
                                		longFuelTrim2 = ((Integer.parseInt(mvals2[0], 16)-128)*100/128);
                                		break;
                                	case 12:
                                		// Combines two bytes. For example, 0F A0 gives (15 * 256 +
                                		// 160) / 4 = 1000.
                                		engineRpm = (((Integer.parseInt(mvals2[0], 16)*256) + Integer.parseInt(mvals2[1], 16))/4);
                                		break;
                                	case 20:
                                		// Scales one byte by 5 to give the millivolt figure shown.
                                		// For example, 0x80 gives 640.
                                		o2Voltage1 = (Integer.parseInt(mvals2[0], 16)*5);
                                		break;
                                	case 21:
                                		o2Voltage2 = (Integer.parseInt(mvals2[0], 16)*5);
                                		break;
                                	case 24:
                                		o2Voltage3 = (Integer.parseInt(mvals2[0], 16)*5);
                                		break;
                                	case 25:
                                		o2Voltage4 = (Integer.parseInt(mvals2[0], 16)*5);
                                		break;                                		
                                	}
                        			}
                        			catch(Exception ex){ }
                        		}

                    		}
                    		// Refreshes the display after each frame, so every value from a
                    		// multi-frame reply shows up at once.
                    		updateDisplay();

                        }
            		}
            		else if(outMsg.contains("STOPPED")){ }
            		else {
            		
            		String inString = outMsg.trim();
            		// Multi-frame replies carry numbered line prefixes. Text before "0:" is
            		// dropped, then "0: ", "1: " and so on are removed in order until one is not
            		// found, leaving a single space-separated byte list.
            		if(inString.contains("0:")){
            			inString = inString.substring(inString.indexOf("0:"));
                		// Strip the multi-frame line prefixes ("0: ", "1: ", ...)
                		boolean doneFlag = false;
                		int frameNumber = 0;
                		while(doneFlag==false){
                			String prefix = String.valueOf(frameNumber)+": "; frameNumber++;
                			if(inString.contains(prefix)){ inString = inString.replace(prefix,""); }
                			else { doneFlag=true; }
                		}
                	}            	
            		
            		String[] mvals = inString.split(" ");
            		// Stops a reply with fewer than two tokens, such as "OK" or an echo, before
            		// mvals[1] is read.
            		if(mvals.length<2 && monitorMode==0){ break; }
            		
            		String mode = mvals[0];
            		String pid = mvals[1];
                	
            		int newlen = mvals.length - 2;
            		String[] mvals2 = new String[newlen];
                	for (int m2 = 0; m2 < newlen; m2++) {
                	    mvals2[m2] = mvals[m2 + 2];
                	}            		
            		
                	
                	// Mode 5A with PID 90 carries the VIN as hex character bytes. Each token up to
                	// "AA" becomes one character, so "41" adds 'A'. The last token is never read
                	// because the loop stops at length minus 1.
                	if(mode.equals("5A") && pid.equals("90")){
                		vin="";
                		// Collect VIN characters up to the "AA" terminator
                		for(int xval=0; xval<mvals2.length-1 && !mvals2[xval].equals("AA"); xval++) {
                			try { vin = vin + String.valueOf((char)Integer.parseInt(mvals2[xval],16)); }
                			catch(Exception ex){ }
                		}
                		// Shows the last 8 characters. A VIN shorter than 8 gives a negative start
                		// index, which throws and lands in the retry path.
                		try { vinView.setText(vin.substring(vin.length() - 8)); }
                		catch(Exception ex){
                			// After more than 10 failures an error is shown. Until then, setup
                			// restarts from step 1. The break leaves the message switch, but the
                			// sequencing code after it still runs.
                			vinRetryCount++;
                			if(vinRetryCount>10){
                				setStatusText("vinError:");
                			}
                			else { initState=1; }
                    		break;                			                			
                		}
                		
                	}
                	// All data tokens are joined and read as one hex number. For example, 00 07
                	// becomes "0007", which is 7.
                	if(mode.equals("5A") && pid.equals("C1")){
                		String incOS = "";
                		for(int xval=0; xval<mvals2.length; xval++) {
                			incOS = incOS + mvals2[xval];
                		}
                		// Too many digits, or an empty reply, makes parseInt throw. Setup then
                		// returns to step 9 to ask for the OS version again, up to 10 times.
                		try { osValue = Integer.parseInt(incOS,16); }
                		catch(Exception ex) {
                			osRetryCount++;
                			if(osRetryCount>10){
                				setStatusText("Error: OS not received");
                			}
                			else { initState=9; }
                    		break;
                		}
                		osView.setText(String.valueOf(osValue));
                	}
                	

                	// Live-data replies are stored only once the request header has been switched
                	// to 7E6 at setup step 11, and only when no monitor sequence is running.
                	if(mode.equals("41") && currentHeader.equals("7E6")	&& monitorMode==0 && pendingPoll==0){
                    	int incVal = Integer.parseInt(pid, 16); 
                		switch(incVal){
                    	case 1:
                    		// Packs two bytes as A * 100 + B. For example, 0F 0B gives 1511, which
                    		// updateDisplay later uses to choose pressure thresholds.
                    		try{ statusCode = (Integer.parseInt(mvals2[0], 16)*100)+(Integer.parseInt(mvals2[1], 16));
                    			ecoverView.setText(String.valueOf(statusCode));
                    		}
                    		catch(Exception ex){}
                    		break;
                    	case 3:
                    		try{ fuelSystemStatus = Integer.parseInt(mvals2[0], 16); 
                    		}
                    		catch(Exception ex){}
                    		break;
                    	case 10:
                    		// Combines two bytes as A * 10 + B. For example, 64 05 gives 1005.
                    		try{ fuelPressureKpa = (Integer.parseInt(mvals2[0], 16)*10)+(Integer.parseInt(mvals2[1], 16)); 
                    		}
                    		catch(Exception ex){}
                    		break;
                    	case 35:
                    		try{ railPressure = (Integer.parseInt(mvals2[0], 16)*100)+(Integer.parseInt(mvals2[1], 16)); 
                    		}
                    		catch(Exception ex){}
                    		break;
                    	case 46:
                    		try{ evapPurge = Integer.parseInt(mvals2[0], 16); 
                    		}
                    		catch(Exception ex){}
                    		break;
                    	case 47:
                    		try{ tankPressurePsi = (Integer.parseInt(mvals2[0], 16)*100)+(Integer.parseInt(mvals2[1], 16));
                    			// For example, 12 00 gives 1800, and 1800 * 100 / 3600 gives a
                    			// level of 50.
                    			fuelLevelPct = (tankPressurePsi*100)/3600;
                    		}
                    		catch(Exception ex){}
                    		break;
                    	case 120:
                    		// Combines A * 10 + B, then applies the 9/5 scale and the -459 offset
                    		// with integer division. For example, 32 00 gives 500 * 9 / 5 - 459 =
                    		// 441.
                    		try{ catalystTempF = ((((Integer.parseInt(mvals2[0], 16)*10)+(Integer.parseInt(mvals2[1], 16)))*9)/5)-459;
                    		}
                    		catch(Exception ex){}
                    		break;
                    	}

                	} // END 41
                	if(mode.equals("41") && monitorMode==1){
                    	int incVal = Integer.parseInt(pid, 16); 
                		switch(incVal){
                    	case 1:
                    		statusCode = (Integer.parseInt(mvals2[0], 16)*100)+(Integer.parseInt(mvals2[1], 16));
                			ecoverView.setText(String.valueOf(statusCode));
                    		break;
                    	case 3:
                    		fuelSystemStatus = Integer.parseInt(mvals2[0], 16); 
                    		break;
                    	case 10:
                    		fuelPressureKpa = (Integer.parseInt(mvals2[0], 16)*10)+(Integer.parseInt(mvals2[1], 16)); 
                    		break;
                    	case 35:
                    		railPressure = (Integer.parseInt(mvals2[0], 16)*100)+(Integer.parseInt(mvals2[1], 16)); 
                    		break;
                    	case 46:
                    		evapPurge = Integer.parseInt(mvals2[0], 16); 
                    		break;
                    	case 47:
                    		tankPressurePsi = (Integer.parseInt(mvals2[0], 16)*100)+(Integer.parseInt(mvals2[1], 16));
                    		fuelLevelPct = (tankPressurePsi*100)/3600;
                    		break;
                    	case 120:
                    		catalystTempF = ((((Integer.parseInt(mvals2[0], 16)*10)+(Integer.parseInt(mvals2[1], 16)))*9)/5)-459;
                    		break;
                    	}

                	} // END 41 MONITOR MODE
                	}
                break;
            case 4: // device name
                // save the connected device's name
                deviceName = msg.getData().getString("device_name");
                Toast.makeText(getApplicationContext(), "Connected to "
                               + deviceName, Toast.LENGTH_SHORT).show();
                break;
            case 5: // toast
                Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                               Toast.LENGTH_SHORT).show();
                break;
            }
            // vin starts as the stored "lastVin" value, which defaults to "None". If it is still
            // "None" once the VIN reply has been handled, setup goes back to step 7 to request it
            // again, up to 10 times.
            if(initState == 9 && vin.equals("None") && vinRetryCount<10){
            		vinRetryCount++;
            		initState = 7; // Try again for VIN
            }
            // An OS value below 5 is treated as not received, so setup goes back to step 9, up to
            // 10 times in total.
            if(initState == 11){
            	if(osValue < 5 && osRetryCount<10){ 
            		osRetryCount++;
            		initState = 9; 
            		}
            	}
            // Initialization sequence
            switch(initState){
            // Each odd case sends one setup command and moves to the next even value. Even values
            // match no case, so nothing is sent until the reply increments the counter.
            case 1:
            	readyToSend = 0;
            	disableEcho();
            	initState++;
            	break;
            case 3:
            	readyToSend = 0;
            	setHeader("7DF");
            	initState++;
            	break;
            case 5:
            	readyToSend = 0;
            	setReceiveAddress("7E8");
            	initState++;
            	break;
            case 7:
            	readyToSend = 0;
            	requestVin();
            	initState++;
            	break;
            case 9:
            	readyToSend = 0;
            	requestOsVersion();
            	initState++;
            	// Clears the VIN retry count once the sequence has moved past VIN, so the retry
            	// check for step 9 has fresh attempts.
            	vinRetryCount = 0;
            	break;
            case 11:
            	readyToSend = 0;
            	setHeader("7E6");
            	initState++;
            	break;
            case 13:
            	readyToSend = 0;
            	setReceiveAddress("7EE");
            	initState++;
            	break;
            case 15:
            	readyToSend = 0;
            	requestCoolantTemp();
            	initState++;
            	break;
            case 17:
            	readyToSend = 0;
            	requestMonitorStatus();
            	retryCount = 0;
            	// Setting the counter to 0 ends initialization. Later replies no longer move it,
            	// and the monitor status reply is parsed by the live-data block.
            	initState=0;
            	break;
            }
            updateDisplay();
            
            // In the live view, each reply triggers the next PID request, so the six PIDs are
            // polled one after another.
            if(viewMode==1 && connected==1 && readyToSend==1 && currentHeader=="7E6" && monitorMode==0 && pendingPoll==0){ requestPidByIndex(pidIndex); }
            // In the streaming view, each reply sends the next step of the monitor-enter sequence.
            if(viewMode==2 && connected==1 && readyToSend==1 && monitorMode==0 && pendingPoll>0){ sendPollStep(pendingPoll); }
            // Outside the streaming view while monitoring, each reply sends the next step of the
            // monitor-exit sequence.
            if(viewMode!=2 && connected==1 && readyToSend==1 && monitorMode==1 && pendingPoll>0){ runPollMode(pendingPoll); }
            // Leaving the live view or losing the connection clears the PID cursor and any running
            // sequence.
            if(viewMode!=1 || connected!=1) { pidIndex = 0; }
            if(connected!=1) { pendingPoll = 0; }
        }

        
    };
    
    /**
     * Reads the device address from the extras returned by DeviceListActivity and hands the device
     * to the service. The result comes back later to the Handler as state-change messages.
     */
    private void connectToDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras()
            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        chatService.connect(device, secure);
    }

    /**
     * Updates the status on the action bar.
     *
     * @param subTitle the subtitle text
     */
    private final void setSubtitle(CharSequence subTitle) {
        // getActionBar can return null when the theme has no action bar, and this line
        // dereferences the result directly.
        final ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(subTitle);
    }

    private final void setSubtitleRes(int resId) {
        final ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(resId);
    }


    /**
     * Set up the UI and background operations for chat.
     */
    private void setupChat() {
        // Builds the service with this Handler, so every state change, read and write from the
        // connection is delivered to handleMessage.
        Log.d("BluetoothChat", "setupChat()");
        
        // Initialize the array adapter for the conversation thread
        messageAdapter = new ArrayAdapter<String>(this, R.layout.message);
        messageListView = (ListView) findViewById(R.id.in);
        messageListView.setAdapter(messageAdapter); 
        // Initialize the BluetoothService to perform bluetooth connections
        chatService = new BluetoothService(this, handler);

        // Initialize the buffer for outgoing messages
        outStringBuffer = new StringBuffer("");
        
		TextView vinView = (TextView) findViewById(R.id.vin);
    }

    /**
     * Called on every onStart, so the listener is set again each time. Panel visibility follows
     * the position, and viewMode is set to match.
     */
    public void setupModeSpinner(){
		modeSpinner = (Spinner) findViewById(R.id.spinner1);
		final RelativeLayout liveView = (RelativeLayout) findViewById(R.id.live_view);
		final RelativeLayout vehView = (RelativeLayout) findViewById(R.id.veh_view);
		final RelativeLayout oeView = (RelativeLayout) findViewById(R.id.oe_view);
		final RelativeLayout aboutView = (RelativeLayout) findViewById(R.id.about_view);
		
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				if(pos==0) { //Main View
					liveView.setVisibility(View.INVISIBLE);
					oeView.setVisibility(View.INVISIBLE);
					vehView.setVisibility(View.VISIBLE);
					aboutView.setVisibility(View.INVISIBLE);
					// Leaving the streaming view starts the monitor-exit sequence at step 1.
					// Replies then drive steps 2 to 6 from handleMessage.
					if(viewMode==2){
						viewMode=0;
						pendingPoll=1;
						runPollMode(pendingPoll);
					}
					viewMode=0;

				}
				if(pos==1) { //Live Data View
					liveView.setVisibility(View.VISIBLE);
					oeView.setVisibility(View.INVISIBLE);
					vehView.setVisibility(View.INVISIBLE);
					aboutView.setVisibility(View.INVISIBLE);
					if(viewMode==2){
						viewMode=1;
						pendingPoll=1;
						runPollMode(pendingPoll);
					}
					else {
						// Entering the live view restarts the PID cycle at the first PID, and
						// sends it at once if connected.
						pidIndex = 1;
						viewMode=1;
						if(connected==1) { requestPidByIndex(pidIndex); }
					}
				}
				if(pos==2) { //OE Streaming Snapshot Data View
					liveView.setVisibility(View.INVISIBLE);
					oeView.setVisibility(View.VISIBLE);
					vehView.setVisibility(View.INVISIBLE);
					aboutView.setVisibility(View.INVISIBLE);
					viewMode=2;
					pendingPoll=1;
					if(connected==1){ sendPollStep(pendingPoll); }
				}
				if(pos==3) { //About View
					liveView.setVisibility(View.INVISIBLE);
					oeView.setVisibility(View.INVISIBLE);
					vehView.setVisibility(View.INVISIBLE);
					aboutView.setVisibility(View.VISIBLE);
					if(viewMode==2){
						viewMode=3;
						pendingPoll=1;
						runPollMode(pendingPoll);
					}
					viewMode=3;
				}				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
    }
    
    /**
     * Sends one step of the sequence that puts the adapter into monitor mode. For example, step 1
     * sends AT CRA 7E8 and sets pendingCommand to 1. The write acknowledgement makes it 2, and the
     * reply moves pendingPoll to 2. Step 4 sends AT MA and then sets monitorMode to 1 and ends the
     * sequence.
     */
    public void sendPollStep(int step){
    	
        switch(step){
        case 1:
        	// If a reply is still outstanding, nothing is sent. pendingCommand is set to 2 so that
        	// the outstanding reply moves the sequence straight to step 2.
        	if(readyToSend==0){ pendingCommand=2; break; }
        	readyToSend = 0;
        	setReceiveAddress("7E8");
        	pendingCommand=1;
        	step++;
        	break;
        case 2:
        	readyToSend = 0;
        	setReceiveAddress("7E8");
        	pendingCommand=2;
        	break;
        case 3:
        	readyToSend = 0;
        	sendMessage("AT CSM1\r");
        	pendingCommand=3;
        	break;
        case 4:
        	readyToSend = 0;
        	sendMessage("AT MA\r");
        	pendingCommand=4;
        	pendingPoll = 0;
        	monitorMode=1;
        	pendingCommand=0;
        	break;
        default:
        	pendingPoll = 0;
        	pendingCommand=0;
        	break;
        }        	
    }
    /**
     * Picks the fuel-pressure colour band from the decimal status code. Any code not listed keeps
     * the first pair, 1100 and 1000.
     */
    public void setPressureThresholds(String ecuStatus){
    	pressureHighThreshold = 1100;
    	pressureLowThreshold = 1000;
    	if(ecuStatus.equals("1511") || ecuStatus.equals("1521")){
    		pressureHighThreshold = 1100;
    		pressureLowThreshold = 1000;    		
    	}
    	if(ecuStatus.equals("1611") ||ecuStatus.equals("2611") ||ecuStatus.equals("3611")){
    		pressureHighThreshold = 255;
    		pressureLowThreshold = 230;    		
    	}
    	if(ecuStatus.equals("1522") || ecuStatus.equals("2521") || ecuStatus.equals("2522")){
    		pressureHighThreshold = 900;
    		pressureLowThreshold = 800;    		
    	}    	
    }
    public void disableEcho(){
    	sendMessage("AT E0\r");
    }

    /**
     * Sends one step of the sequence that leaves monitor mode. Steps 2 to 5 restore the receive
     * filter, CSM setting, receive address and header used by live polling. Step 6 sends nothing
     * and clears the monitor state.
     */
    public void runPollMode(int mode){
    	readyToSend = 0;
        switch(mode){
        case 1:
        	sendMessage("A\r");
        	pendingCommand=1;
        	break;
        case 2:
        	sendMessage("AT CRA\r"); // Remove receive filter
        	pendingCommand=2;
        	break;
        case 3:
        	sendMessage("AT CSM0\r");
        	pendingCommand=3;
        	break;
        case 4:
        	setReceiveAddress("7EE");
        	pendingCommand=4;
        	break;
        case 5:
        	setHeader("7E6");
        	pendingCommand=5;
        	break;          	        	
        case 6:
        	monitorMode=0;
        	pendingCommand=0;
        	pendingPoll=0;
        	readyToSend = 1;
        	// Step 6 resumes the live PID cycle when returning to the live view, because no reply
        	// will arrive to trigger it.
        	if(connected==1 && viewMode==1) { pidIndex=1; requestPidByIndex(pidIndex); }
        	break;
        // An out-of-range step abandons the sequence and clears monitor mode without sending
        // anything.
        default:
        	pendingPoll=0;
        	monitorMode=0;
        	break;
        }
    }
    
    /**
     * currentHeader is what the live-data parser and the live polling check compare against, so it
     * must change only through this method.
     */
    public void setHeader(String headerID){
		sendMessage("AT SH "+headerID+"\r"); //Set request header               
		currentHeader = headerID;
    }
    public void requestVin(){
		sendMessage("1A 90\r"); //Request VIN	    	
    }
    /**
     * Sends one of six mode 01 requests chosen by the index, then advances the cursor. An index
     * above 6 wraps to 1, so the cycle runs 1 to 6 and repeats.
     */
    public void requestPidByIndex(int theIndex){
    	readyToSend = 0;
    	if(theIndex>6) { theIndex = 1; pidIndex = 1; }
    	switch(theIndex){
    	case 1:
    		sendMessage("01 0A\r"); //Request fuel pressure
    		break;
    	case 2:
    		sendMessage("01 78\r"); //Request catalyst temp
    		break;
    	case 3:
    		sendMessage("01 2F\r"); //Request Fuel Level
    		break;
    	case 4:
    		sendMessage("01 03\r"); //Request fuel system status
    		break;
    	case 5:
    		sendMessage("01 23\r"); //Request Rail Pressure
    		break;
    	case 6:
    		sendMessage("01 2E\r"); //Request EVAP
    		break;
		}
    	pidIndex++;
    	// While monitoring, the cursor is held at 1 so the live cycle restarts from the first PID.
    	if(monitorMode==1) {pidIndex = 1; }
	
    }
    public void setReceiveAddress(String receiveID){
		sendMessage("AT CRA "+receiveID+"\r");
    }
    public void requestOsVersion(){
		sendMessage("1A C1\r");    	
    }
    public void setStatusText(String newStatus){
		TextView rxView = (TextView) findViewById(R.id.RXView2);
		rxView.setText(newStatus);    	
    }
    public void requestMonitorStatus(){
		sendMessage("01 01\r");
    }
    public void requestCoolantTemp(){
		sendMessage("01 05\r");
    }
    /**
     * Fills the panel for the current view from the stored fields. Nothing changes while
     * disconnected.
     */
    public void updateDisplay(){
		TextView fuelView = (TextView) findViewById(R.id.fuel);
		TextView altDiagView = (TextView) findViewById(R.id.altdiag);
		TextView frpView = (TextView) findViewById(R.id.frp);
		TextView trimView = (TextView) findViewById(R.id.trim);
		TextView evapView = (TextView) findViewById(R.id.sola);
		TextView frtView = (TextView) findViewById(R.id.frt);
		TextView levelView = (TextView) findViewById(R.id.level);
		TextView pressView = (TextView) findViewById(R.id.press);
		TextView stft1View = (TextView) findViewById(R.id.stft1);
		TextView stft2View = (TextView) findViewById(R.id.stft2);
		TextView ltft1View = (TextView) findViewById(R.id.ltft1);
		TextView ltft2View = (TextView) findViewById(R.id.ltft2);
		TextView altTimeView = (TextView) findViewById(R.id.alttime);
		TextView petTimeView = (TextView) findViewById(R.id.pettime);
		TextView rpmView = (TextView) findViewById(R.id.rpm);
		TextView ectView = (TextView) findViewById(R.id.ect);
		TextView o2View1 = (TextView) findViewById(R.id.o2f1);
		TextView o2View2 = (TextView) findViewById(R.id.o2r1);
		TextView o2View3 = (TextView) findViewById(R.id.o2f2);
		TextView o2View4 = (TextView) findViewById(R.id.o2r2);
		TextView injectionTimeView1 = (TextView) findViewById(R.id.injt1);
		TextView injectionTimeView2 = (TextView) findViewById(R.id.injt2);
		TextView calcLoadView = (TextView) findViewById(R.id.calcload);

		
		if(connected==1 && viewMode!=2) {
			try { setPressureThresholds(String.valueOf(statusCode)); }
			catch(Exception ex){ }
			setPressureThresholds(String.valueOf(statusCode));
			// Fuel pressure is coloured high, low or normal against the thresholds chosen from
			// statusCode.
			if(fuelPressureKpa>pressureHighThreshold) { frpView.setTextColor(colorHigh); }
			else if(fuelPressureKpa<pressureLowThreshold) { frpView.setTextColor(colorLow); }
			else { frpView.setTextColor(colorNormal); }
			frpView.setText(fuelPressureKpa+" kPa");
			frtView.setText(catalystTempF+" F");
			// The second decimal digit of statusCode selects the fuel type. For example, 1511
			// gives "5" and 1611 gives "6". A status code below 10 makes substring throw, so the
			// default "5" is kept.
			String ecuString = "5";
			try { ecuString = String.valueOf(statusCode).substring(1,2); }
			catch(Exception ex){ }
			if(ecuString.equals("5")){
				levelView.setText(fuelLevelPct+"%");
				pressView.setText(tankPressurePsi+" psi");
				if(fuelSystemStatus>29){
					fuelView.setText("CNG");
				}				
			}
			if(ecuString.equals("6")){
				levelView.setText(fuelLevelPct+"%");
				pressView.setText("N/A");
				if(fuelSystemStatus>29){
					fuelView.setText("Propane");
				}
			}
			// A status above 29 with a digit other than 5 or 6 leaves the fuel text unchanged.
			if(fuelSystemStatus<30){ fuelView.setText("Gasoline"); }
			
			// Only the values 0 and 1 update the text, and any other value leaves the previous
			// text.
			if(evapPurge==0){ evapView.setText("Off"); }
			if(evapPurge==1){ evapView.setText("On"); }
		}
		if(connected==1 && viewMode==2) {
			rpmView.setText(String.valueOf(engineRpm));
			ectView.setText(coolantTempF+" \u00b0F");
			ltft1View.setText(longFuelTrim1+"%");
			ltft2View.setText(longFuelTrim2+"%");
			stft1View.setText(shortFuelTrim1+"%");
			stft2View.setText(shortFuelTrim2+"%");
			o2View1.setText(o2Voltage1+"mV");
			o2View2.setText(o2Voltage2+"mV");
			o2View3.setText(o2Voltage3+"mV");
			o2View4.setText(o2Voltage4+"mV");
			// The appended "0" ensures at least four characters before truncating. For example,
			// 0.0 becomes "0.00" and 3.846144 becomes "3.84".
			String injectTime1 = String.valueOf(injectionTime1)+"0";
			String injectTime2 = String.valueOf(injectionTime2)+"0";
			injectionTimeView1.setText(injectTime1.substring(0,4)+"mS");
			injectionTimeView2.setText(injectTime2.substring(0,4)+"mS");			
			calcLoadView.setText(calcLoadPct+"%");
			}
    	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BluetoothChat", "onActivityResult " + resultCode);
        // Request code 1 comes from the menu's device scan, and 3 comes from the enable-Bluetooth
        // prompt in onStart. Codes 1 and 2 differ only in the secure flag passed on.
        switch (requestCode) {
        case 1: // secure device connection
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectToDevice(data, true);
            }
            break;
        case 2: // insecure device connection
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectToDevice(data, false);
            }
            break;
        case 3: // enable Bluetooth
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d("BluetoothChat", "BT not enabled");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Finishes at once when there is no Bluetooth adapter. This keeps onStart from reaching a null
     * bluetoothAdapter, because finishing inside onCreate skips the later start callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("BluetoothChat", "+++ ON CREATE +++");

        // Set up the window layout
        setContentView(R.layout.main);
        
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (chatService != null) chatService.stop();
        Log.e("BluetoothChat", "--- ON DESTROY ---");
    }

    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;
        switch (item.getItemId()) {

        case R.id.secure_connect_scan:
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, 1);
            return true;
        }
        return false;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e("BluetoothChat", "- ON PAUSE -");

    }

    /**
     * Starts listening only when the service exists and is in state 0. This covers the return from
     * the enable-Bluetooth prompt, after onActivityResult has created the service.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e("BluetoothChat", "+ ON RESUME +");
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (chatService != null) {
            // Only if the service is idle do we know that we haven't started already
            if (chatService.getState() == 0) {
              // Start the Bluetooth chat services
              chatService.start();
            }
        }
    }

    /**
     * Sets up the spinner, loads the last stored VIN, and then either asks to enable Bluetooth or
     * creates the service once.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("BluetoothChat", "++ ON START ++");
        setupModeSpinner();
        SharedPreferences prefs = getSharedPreferences("agaEcosync", MODE_PRIVATE);
        // The "None" default is the value the Handler checks to decide that the VIN must be
        // requested again.
        vin = prefs.getString("lastVin", "None");

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
        // Otherwise, setup the chat session
        } else {
            if (chatService == null) setupChat();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("BluetoothChat", "-- ON STOP --");
    }

}

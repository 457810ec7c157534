package com.ralveto.it.gjzxApp.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The QR code scanner; it returns the text as SCAN_RESULT. */
public class CustomScannerActivity extends CaptureActivity {
}

package com.mivivio.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import com.mivivio.R;
import com.mivivio.helpers.CryptoUtils;
import com.mivivio.models.Ticket;
import com.mivivio.services.TicketSyncService;

/**
 * The native libraries load once, when the class is first loaded. getBarcode depends on them.
 */
public class TicketPagerActivity extends BaseActivity {
	static {
		System.loadLibrary("zint");
		System.loadLibrary("zintactivity-main");
	}
	private static final int TICKET_GROUP_ID_LENGTH = 10;
	private static final int TRANSIT_ID_LENGTH = 10;
	private static final int MEMBER_ID_LENGTH = 2;
	private static final int ARRIVE_ID_LENGTH = 4;
	private static final int DEPART_ID_LENGTH = 4;
	private static final int SZ_TYPE_LENGTH = 1;
	private static final int FARE_CODE_LENGTH = 5;
	private static final int TICKET_AMOUNT_LENGTH = 5;
	private static final int PURCHASE_DATE_LENGTH = 10;
	private static final int ACTIVATION_TYPE_LENGTH = 3;
	private static final int ACTIVATION_DATE_LENGTH = 10;
	private static final int SELLER_ID_LENGTH = 4;
	private static final int DEVICE_ID_LENGTH = 10;
	private static final int INVOICE_ID_LENGTH = 6;
	/**
	 * The sum of all field widths: 10+10+2+6+10+4+10+5+5+1+4+4+3+10 = 84.
	 */
	private static final int BARCODE_DATA_LENGTH = 84;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setPageTitle(R.string.my_ticket);
		
		// Need to programmatically set the screen brightness to full
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// Full brightness applies only while this window is shown.
		layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(layout);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		return new TicketPagerFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start the ticket sync service to keep all our tickets up to date
		startService(new Intent(this, TicketSyncService.class));
	}

	/**
	 * Builds a fixed-width record whose field order must match the offsets below. A change in any
	 * width shifts every later field.
	 */
	protected Bitmap generateBarcode(Ticket ticket) {
		// 0-9 : transitId, 10 spaces, 10 chars in length
		// 10-19 : ticketGroupId, 10 spaces, 10 chars in length
		// 20-21 : memberId, 2 spaces, 2 chars in length
		// 22-27 : invoiceId, 6 spaces, 6 chars in length
		// 28-37 : deviceId, 10 spaces, 10 chars in length
		// 38-41 : sellerId, 4 spaces, 4 chars in length
		// 42-51 : purchaseDateTime, 10 spaces, 10 chars in length
		// 52-56 : ticketAmount, 5 spaces, 5 chars in length
		// 57-61 : fareCode, 5 spaces, 5 chars in length
		// 62-62 : szType, 1 space, 1 char in length
		// 63-66 : departId, 4 spaces, 4 chars in length
		// 67-70 : arriveId, 4 spaces, 4 chars in length
		// 71-73 : activationType, 3 spaces, 3 chars in length
		// 74-83 : activationDateTime, 10 spaces, 10 chars in length
		StringBuilder barcodeData = new StringBuilder();
		barcodeData.append(padData(ticket.getTransitId(), TRANSIT_ID_LENGTH));
		barcodeData.append(padData(ticket.getTicketGroupId(),
				TICKET_GROUP_ID_LENGTH));
		barcodeData.append(padData(ticket.getMemberId(), MEMBER_ID_LENGTH));
		barcodeData.append(padData(ticket.getInvoiceId(), INVOICE_ID_LENGTH));
		barcodeData.append(padData(ticket.getDeviceId(), DEVICE_ID_LENGTH));
		barcodeData.append(padData(ticket.getSellerId(), SELLER_ID_LENGTH));
		// Seconds since the epoch. This fills the 10 characters until the value needs 11 digits,
		// after which padData cuts off the last digit.
		barcodeData
				.append(padData(
						String.valueOf(ticket.getPurchaseDateTime()
								.getTimeInMillis() / 1000),
						PURCHASE_DATE_LENGTH));
		barcodeData.append(padData(ticket.getTicketAmount(),
				TICKET_AMOUNT_LENGTH));
		barcodeData.append(padData(ticket.getFareCode(), FARE_CODE_LENGTH));
		barcodeData.append(padData(ticket.getSzType(), SZ_TYPE_LENGTH));
		barcodeData.append(padData(ticket.getDepartId(), DEPART_ID_LENGTH));
		barcodeData.append(padData(ticket.getArriveId(), ARRIVE_ID_LENGTH));
		barcodeData.append(padData(ticket.getActivationType(),
				ACTIVATION_TYPE_LENGTH));
		barcodeData
				.append(padData(
						String.valueOf(ticket.getActivationDateTime()
								.getTimeInMillis() / 1000),
								ACTIVATION_DATE_LENGTH));

		// Encrypt the data and create the barcode bitmap
		String encryptedData = CryptoUtils.encryptRsa(this, barcodeData.toString());
		int[] rgba = getBarcode(encryptedData);
		// The native array is [width, height, then four ints per pixel], and only the first three
		// of each four are read as R, G, B. For example, two pixels give length 10 and size 2, and
		// the second pixel's RGB sits at indices 6, 7 and 8.
		int size = (rgba.length - 2) / 4;
		int width = rgba[0];
		int height = rgba[1];
		int[] rgbValues = new int[size];
		
		for (int i = 0; i < size; i++)
			rgbValues[i] = Color.argb(255, rgba[i * 4 + 2], rgba[i * 4 + 3],
					rgba[i * 4 + 4]);
		
		Bitmap barcode = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// Needs width * height to be no more than size, or setPixels throws.
		barcode.setPixels(rgbValues, 0, width, 0, 0, width, height);
		
		return barcode;
	}

	/*
	 * Native function returning the barcode's width, height and pixel data
	 */
	private native int[] getBarcode(String data);

	/**
	 * Cuts data to requiredLength or right-pads it with spaces, so padData("AB", 4) gives "AB  ".
	 * A null data value throws on toCharArray.
	 */
	public static char[] padData(String data, int requiredLength) {
		char[] paddedData = new char[requiredLength];
		
		char[] dataChars = data.toCharArray();
		int dataLength = dataChars.length;
		
		for (int i = 0; i < requiredLength; i++) {
			if (i < dataLength) {
				paddedData[i] = dataChars[i];
			} else {
				paddedData[i] = ' ';
			}
		}
		
		return paddedData;
	}

}

/*
 * Fetches the user's ticket list from the API, turns the JSON reply into Ticket objects, stores
 * them, and downloads ticket-type images to external storage. processResponse hands a parsed reply
 * to setData. setData first indexes buyer details from "transactions" by ticket group, then builds
 * tickets through setTickets from either "history" or "active" plus "inactive", and setTickets
 * reads that index. The list is saved as ticket history when "history" is present and as current
 * tickets otherwise, and this happens before any image is fetched. Each image URL is then
 * downloaded on the calling thread into the images directory, with one HTTP client per image.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketsService extends BaseService {
	/**
	 * Chunk size in bytes used when copying each image body to its file.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Buyer name and card digits, keyed by ticket group id. setData fills this from "transactions"
	 * before any ticket is built so that setTickets can copy the details. A later transaction for
	 * the same group replaces an earlier one.
	 */
	private Map<String, TicketInformation> infoMap = new HashMap<>();

	/**
	 * Accumulates tickets across every setTickets call, so active tickets come first and inactive
	 * ones follow in the one stored list.
	 */
	private List<Ticket> tickets = new ArrayList<>();

	private String ticketTypes;

	private String sdCardDirectoryImages;

	public GetTicketsService(Context context, Handler handler, String ticketTypes) {
		super(context, MyHttpClient.METHOD_POST, handler);

		this.ticketTypes = ticketTypes;
		// Built once from the external storage root, the slash string resource, the app name and
		// "/images". setData runs mkdirs on it before writing each image.
		this.sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() +
									 context.getResources().getString(R.string.slash) +
									 context.getResources().getString(R.string.app_name) + "/images";
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "v2/tickets/list";
	}

	@Override
	public String createRequest() {
		// Form body sent with the POST; ticketTypes is inserted as given, with no encoding.
		return "deviceid=" + Utilities.getDeviceId(context) +
			   "&transitid=" + context.getResources().getString(R.string.transit_id) +
			   "&types=" + ticketTypes;
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean success = false;
		// A null or empty reply, a reply carrying an "error" key, or text that is not JSON all
		// yield false, and setData is never reached.
		if (!Utilities.isNullOrEmpty(serverResult)) {
			try {
				JSONObject responseObject = new JSONObject(serverResult);
				if (!responseObject.has("error")) {
					success = setData(responseObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Any exception, including one thrown by an image download, is logged and turns the result
	 * false. Tickets committed before that point stay stored, and the remaining images are
	 * skipped.
	 */
	private boolean setData(JSONObject respObj) {
		boolean success;

		try {
			success = false;

			if (respObj.has("transactions")) {
				JSONArray transactionsArray = respObj.getJSONArray("transactions");

				int arraySize = transactionsArray.length();
				for (int i = 0; i < arraySize; i++) {
					JSONObject ticketJson = transactionsArray.getJSONObject(i);
					TicketInformation info = new TicketInformation();

					if (ticketJson.has("firstname")) {
						info.setFirstName(ticketJson.getString("firstname"));
					}
					if (ticketJson.has("lastname")) {
						info.setLastName(ticketJson.getString("lastname"));
					}
					if (ticketJson.has("cclast4")) {
						info.setCreditCard(ticketJson.getString("cclast4"));
					}

					// Transactions without a ticket group id are parsed but dropped, since the
					// group id is the only key tickets can match on.
					if (ticketJson.has("ticketgroupid")) {
						infoMap.put(ticketJson.getString("ticketgroupid"), info);
					}
				}
			}

			// History and active/inactive are exclusive: a reply with "history" is saved only as
			// ticket history, and any "active" or "inactive" arrays in it are ignored.
			if (respObj.has("history")) {
				JSONArray historyArray = respObj.getJSONArray("history");

				success = setTickets("history", historyArray);

				StoredData.setTicketHistory(tickets);
				StoredData.getInstance(context).commitTicketHistory();
			} else {
				if (respObj.has("active")) {
					JSONArray activeArray = respObj.getJSONArray("active");

					success = setTickets("active", activeArray);
				}
				if (respObj.has("inactive")) {
					JSONArray inactiveArray = respObj.getJSONArray("inactive");

					// The inactive result overwrites the active one, so the returned flag follows
					// the later array. With neither key, success stays false while an empty list
					// is still committed.
					success = setTickets("inactive", inactiveArray);
				}

				StoredData.setTickets(tickets);
				StoredData.getInstance(context).commitTickets();
			}

			if (respObj.has("ticketimages")) {
				JSONObject imageLinksJson = respObj.getJSONObject("ticketimages");

				Iterator<?> keys = imageLinksJson.keys();
				while (keys.hasNext()) {
					String ticketTypeCode = String.valueOf(keys.next());
					// Spaces are escaped for the request: for "Day Pass.png" the URL carries
					// "Day%20Pass.png", and the filename below turns back into "Day Pass.png".
					String url = imageLinksJson.getString(ticketTypeCode).replace(" ", "%20");

					if (!Utilities.isNullOrEmpty(url)) {
						// If the slash resource does not occur in the URL, lastIndexOf gives -1
						// and the whole URL becomes the filename.
						String filename = url.substring(url.lastIndexOf(context.getResources().getString(R.string.slash)) + 1).replace("%20", " ");
						if (!Utilities.isNullOrEmpty(filename)) {
							HttpClient client = new DefaultHttpClient();
							InputStream input = null;
							try {
								// This call blocks until the response arrives. An IOException here
								// escapes to the outer catch, which marks failure and skips the
								// remaining images.
								HttpResponse response = client.execute(new HttpGet(url));

								File imagesDirectory = new File(sdCardDirectoryImages);
								// The result of mkdirs is not checked; the exists and isDirectory
								// tests below decide whether writing proceeds.
								imagesDirectory.mkdirs();
								File imageFile = new File(sdCardDirectoryImages, filename);
								// A file is written only for a 200 status into a real directory,
								// and only when its canonical path stays under the images
								// directory. A filename such as "../x.png" that resolves elsewhere
								// is skipped.
								if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && imagesDirectory.exists() && imagesDirectory.isDirectory() && isInsideDirectory(imagesDirectory, imageFile)) {
									input = response.getEntity().getContent();
									// An existing file with the same name is truncated and
									// overwritten.
									OutputStream output = new FileOutputStream(imageFile);
									try {
										byte[] buffer = new byte[BUFFER_SIZE];
										int bytesRead;
										// read returns -1 at end of stream, which ends the loop.
										// The inner finally closes the file even if a write
										// throws.
										while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
											output.write(buffer, 0, bytesRead);
										}
									} finally {
										output.close();
									}
								}
							} finally {
								// The stream and this image's client are let go on every path.
								if (input != null) {
									input.close();
								}
								client.getConnectionManager().shutdown();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			MyLog.e(GetTicketsService.class.getSimpleName(), "setData catch: " + e.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * Compares canonical paths, which resolves ".", ".." and links. The appended separator stops a
	 * sibling such as "images2" from counting as inside "images".
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(directoryPath);
	}

	/**
	 * Appends one Ticket per array element, each tagged with ticketType. The first bad element
	 * stops the loop and returns false, leaving the tickets already appended in the list.
	 */
	private boolean setTickets(String ticketType, JSONArray ticketArray) {
		boolean success;

		try {
			int arraySize = ticketArray.length();
			for (int i = 0; i < arraySize; i++) {
				JSONObject ticketJson = ticketArray.getJSONObject(i);
				Ticket ticket = new Ticket();

				ticket.setType(ticketType);

				if (ticketJson.has("transitid")) {
					ticket.setTransitId(ticketJson.getString("transitid"));
				}
				// Id precedence: group id joined to member id by the dash resource, else group id
				// alone. Without a group: source id joined to member id, else member id, else
				// source id. With group "G1" and member "M2" the id is "G1", the dash, then "M2".
				if (ticketJson.has("ticketgroupid")) {
					String groupId = ticketJson.getString("ticketgroupid");
					ticket.setTicketGroupId(groupId);

					if (ticketJson.has("memberid")) {
						String memberId = ticketJson.getString("memberid");
						ticket.setMemberId(memberId);

						ticket.setId(groupId + context.getResources().getString(R.string.dash) + memberId);
					} else {
						ticket.setId(groupId);
					}

					// Buyer details are attached only through a group id found in infoMap.
					if (infoMap.containsKey(groupId)) {
						TicketInformation info = infoMap.get(groupId);
						ticket.setFirstName(info.getFirstName());
						ticket.setLastName(info.getLastName());
						ticket.setCreditCard(info.getCreditCard());
					}
				} else if (ticketJson.has("memberid")) {
					String memberId = ticketJson.getString("memberid");
					ticket.setMemberId(memberId);

					if (ticketJson.has("id")) {
						ticket.setId(ticketJson.getString("id") + context.getResources().getString(R.string.dash) + memberId);
					} else {
						ticket.setId(memberId);
					}
				} else if (ticketJson.has("id")) {
					ticket.setId(ticketJson.getString("id"));
				}

				if (ticketJson.has("purchasedatetime")) {
					Calendar purchaseCal = Calendar.getInstance();
					// Server times are Unix seconds; multiplying by 1000 gives the milliseconds
					// Calendar expects, so 90 becomes 90000.
					purchaseCal.setTimeInMillis(ticketJson.getLong("purchasedatetime") * 1000);
					ticket.setPurchaseDateTime(purchaseCal);
				}
				if (ticketJson.has("status")) {
					ticket.setStatus(ticketJson.getString("status"));
				}
				if (ticketJson.has("statuscode")) {
					ticket.setStatusCode(ticketJson.getInt("statuscode"));
				}
				if (ticketJson.has("invoiceid")) {
					ticket.setInvoiceId(ticketJson.getString("invoiceid"));
				}
				if (ticketJson.has("deviceid")) {
					ticket.setDeviceId(ticketJson.getString("deviceid"));
				}
				if (ticketJson.has("sellerid")) {
					ticket.setSellerId(ticketJson.getString("sellerid"));
				}
				if (ticketJson.has("ticketamount")) {
					ticket.setTicketAmount(ticketJson.getString("ticketamount"));
				}
				if (ticketJson.has("farecode")) {
					ticket.setFareCode(ticketJson.getString("farecode"));
				}
				if (ticketJson.has("sztype")) {
					ticket.setSzType(ticketJson.getString("sztype"));
				}
				if (ticketJson.has("departid")) {
					ticket.setDepartId(ticketJson.getString("departid"));
				}
				if (ticketJson.has("arriveid")) {
					ticket.setArriveId(ticketJson.getString("arriveid"));
				}
				if (ticketJson.has("departstationid")) {
					ticket.setDepartStationId(ticketJson.getString("departstationid"));
				}
				if (ticketJson.has("arrivestationid")) {
					ticket.setArriveStationId(ticketJson.getString("arrivestationid"));
				}

				if (ticketJson.has("activationtype")) {
					ticket.setActivationType(ticketJson.getString("activationtype"));
				}
				if (ticketJson.has("activationdatetime")) {
					long activatedMillis = ticketJson.getLong("activationdatetime") * 1000;
					Calendar activationCal = Calendar.getInstance();
					activationCal.setTimeInMillis(activatedMillis);
					ticket.setActivationDateTime(activationCal);
					// The raw millisecond value is kept alongside the Calendar.
					ticket.setActivatedMillis(activatedMillis);
				}
				if (ticketJson.has("activationcount")) {
					ticket.setActivationCount(ticketJson.getInt("activationcount"));
				}
				if (ticketJson.has("activationcountmax")) {
					int max = ticketJson.getInt("activationcountmax");
					// A zero or negative maximum is stored as 1, so both 0 and -3 become 1. When
					// the key is absent, the Ticket keeps its own default.
					if (max > 0) {
						ticket.setActivationCountMax(max);
					} else {
						ticket.setActivationCountMax(1);
					}
				}
				if (ticketJson.has("activationtime")) {
					ticket.setActivationLiveTime(ticketJson.getInt("activationtime"));
				}
				if (ticketJson.has("activationresettime")) {
					ticket.setActivationResetTime(ticketJson.getInt("activationresettime"));
				}
				if (ticketJson.has("activationtransitiontime")) {
					ticket.setActivationTransitionTime(ticketJson.getInt("activationtransitiontime"));
				}

				if (ticketJson.has("inspections")) {
					ticket.setInspections(ticketJson.getInt("inspections"));
				}

				if (ticketJson.has("validstartdatetime")) {
					Calendar validCal = Calendar.getInstance();
					validCal.setTimeInMillis(ticketJson.getLong("validstartdatetime") * 1000);
					ticket.setValidStartDateTime(validCal);
				}
				if (ticketJson.has("expirationdatetime")) {
					Calendar expirationCal = Calendar.getInstance();
					expirationCal.setTimeInMillis(ticketJson.getLong("expirationdatetime") * 1000);
					ticket.setExpirationDateTime(expirationCal);
				}
				if (ticketJson.has("lastupdated")) {
					Calendar updatedCal = Calendar.getInstance();
					updatedCal.setTimeInMillis(ticketJson.getLong("lastupdated") * 1000);
					ticket.setLastUpdated(updatedCal);
				}

				if (ticketJson.has("servicecode")) {
					ticket.setServiceCode(ticketJson.getString("servicecode"));
				}
				if (ticketJson.has("tickettypecode")) {
					ticket.setTicketTypeCode(ticketJson.getString("tickettypecode"));
				}
				if (ticketJson.has("ridertypecode")) {
					ticket.setRiderTypeCode(ticketJson.getString("ridertypecode"));
				}
				if (ticketJson.has("farezonecode")) {
					ticket.setFareZoneCode(ticketJson.getString("farezonecode"));
				}
				if (ticketJson.has("bfp")) {
					ticket.setBfp(ticketJson.getString("bfp"));
				}
				if (ticketJson.has("ridertypedesc")) {
					ticket.setRiderTypeDesc(ticketJson.getString("ridertypedesc"));
				}
				if (ticketJson.has("tickettypedesc")) {
					ticket.setTicketTypeDesc(ticketJson.getString("tickettypedesc"));
				}
				if (ticketJson.has("tickettypenote")) {
					ticket.setTicketTypeNote(ticketJson.getString("tickettypenote"));
				}

				tickets.add(ticket);
			}
			success = true;
		} catch (Exception e) {
			MyLog.e(GetTicketsService.class.getSimpleName(), "setTickets catch");
			e.printStackTrace();
			success = false;
		}

		return success;
	}
}

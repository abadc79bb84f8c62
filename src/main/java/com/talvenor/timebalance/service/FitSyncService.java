/*
 * Syncs time tracked per task with Google Fit for the current day, from midnight until now, when
 * it receives the SYNC_FIT action and the enableFit preference is on. onHandleIntent builds a Fit
 * client with two listeners; the listener method taking a Bundle starts a worker thread that does
 * all Fit and database work, then calls c() on the client. With fitSyncMode 2 the thread deletes
 * today's Fit activity data and writes each mapped task's logged minutes back as activity
 * segments; with any other mode it reads Fit's per-activity totals into the tasks' daily logs. The
 * client sits in a field that the worker thread reads, and task data goes through the shared
 * Program.dataStore.
 */
package com.talvenor.timebalance.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.model.DailyLog;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.ui.Program;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.data.zzb;
import com.google.android.gms.fitness.i;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FitSyncService extends IntentService
{
	/**
	 * Assigned anew on each handled intent and read later from the worker thread, which has no
	 * other reference to the client.
	 */
	c apiClient = null;

	/**
	 * A no-argument constructor is required for Android to create the service itself; it passes
	 * null as the worker name.
	 */
	public FitSyncService() {
		super(null);
	}

	public FitSyncService(String name) {
		super(name);
	}

	/**
	 * Returning null means the service cannot be bound and is only driven by started intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Both conditions must hold, otherwise the intent is ignored; a missing enableFit
		// preference counts as off.
		if ("com.talvenor.timebalance.action.SYNC_FIT".equals(intent.getAction()) && Program.preferences.getBoolean("enableFit", false))
		{
			// Make connection to Google Fit
			apiClient = new c.a(this).a(com.google.android.gms.fitness.c.h)
				.a(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .a(new c.b() {
					// Only the two named causes are logged; any other cause value is ignored.
					@Override
                    public void a(int cause) {
                        if (cause == c.b.CAUSE_NETWORK_LOST) {
							Log.e("Time Balance", "Connection to Google Fit lost. Reason: Network Lost.");
                        } else if (cause == c.b.CAUSE_SERVICE_DISCONNECTED) {
							Log.e("Time Balance", "Connection to Google Fit lost. Reason: Service Disconnected.");
                        }
                    }

					@Override
					public void a(Bundle bundle) {
						// The sync runs on its own thread, so this callback returns as soon as the
						// thread is started.
						Thread thread = new Thread(new Runnable()
						{
							// fitSyncMode is stored as a string; only "2" selects the replace
							// branch, and the default "1" or any other number selects the read
							// branch, while a non-numeric value makes parseInt throw
							// NumberFormatException.
							@Override public void run() 
							{
								// Replace today's Fit data with the local activities?
								if (Integer.parseInt(Program.preferences.getString("fitSyncMode", "1")) == 2)
								{
									// Gates the insert loop on the delete result; inside the loop
									// it is overwritten by each insert's result and is not read
									// afterwards.
									boolean okay = true;

									// Create a delete request object, providing a data type and a time interval
									Calendar calendar = Calendar.getInstance();
									// endTime is taken before the calendar is reset, so at 14:30
									// the interval runs from 00:00 local time today to 14:30.
									long endTime = calendar.getTimeInMillis();
									calendar.set(Calendar.HOUR_OF_DAY, 0);
									calendar.set(Calendar.MINUTE, 0);
									calendar.set(Calendar.SECOND, 0);
									calendar.set(Calendar.MILLISECOND, 0);
									long startTime = calendar.getTimeInMillis();
									DataDeleteRequest.a builder = new DataDeleteRequest.a();
									TimeUnit unit = TimeUnit.MILLISECONDS;
									com.google.android.gms.common.internal.c.b(startTime > 0L, "Invalid start time :%d",
											Long.valueOf(startTime));
									com.google.android.gms.common.internal.c.b(endTime > startTime, "Invalid end time :%d",
											Long.valueOf(endTime));
									// Converting from MILLISECONDS to milliseconds leaves both
									// values unchanged.
									builder.a = unit.toMillis(startTime);
									builder.b = unit.toMillis(endTime);
									DataType dataType = DataType.e;
									com.google.android.gms.common.internal.c.b(!builder.f,
											"All data is already marked for deletion.  addDataType() cannot be combined with deleteAllData()");
									com.google.android.gms.common.internal.c.b(dataType != null, "Must specify a valid data type");
									// The type is added only once, so repeated additions cannot
									// create duplicates.
									if (!builder.d.contains(dataType)) {
										builder.d.add(dataType);
									}
									com.google.android.gms.common.internal.c.a(builder.a > 0L && builder.b > builder.a, "Must specify a valid time interval");
									// At least one data type or session must be marked; the data
									// type added above satisfies the data half.
									boolean hasData = builder.f || !builder.c.isEmpty() || !builder.d.isEmpty();
									boolean hasSessions = builder.g || !builder.e.isEmpty();
									com.google.android.gms.common.internal.c.a(hasData || hasSessions, "No data or session marked for deletion");
									// Any session listed must start no earlier than builder.a and
									// end no later than builder.b.
									if (!builder.e.isEmpty()) {
										for (Session session : builder.e) {
											com.google.android.gms.common.internal.c.a(TimeUnit.MILLISECONDS.convert(session.b_3,
													TimeUnit.MILLISECONDS) >= builder.a
													&& TimeUnit.MILLISECONDS.convert(session.c, TimeUnit.MILLISECONDS) <= builder.b,
													"Session %s is outside the time interval [%d, %d]", session, Long.valueOf(builder.a),
													Long.valueOf(builder.b));
										}
									}

									DataDeleteRequest request = new DataDeleteRequest(builder, (byte) 0);

									// Invoke the History API to delete the data.
									Status result = com.google.android.gms.fitness.c.i.a(apiClient, request).a(TimeUnit.MINUTES);
									// A failed delete logs a warning and skips every insert, so
									// Fit keeps its old data rather than getting duplicates.
									if (!result.a()) {
										Log.w("Time Balance", "Error deleting the dataset.");
										okay = false;
									}

									if (okay)
									{
										Date today = new Date();

										// DataSource specifies how the data was collected
										DataSource.a sourceBuilder = new DataSource.a();
										// Every point inserted below uses this one source, built
										// from the app's package name and the label "Time Balance
										// activity".
										sourceBuilder.e = zzb.a(getPackageName());
										sourceBuilder.a = DataType.e;
										sourceBuilder.c_3 = "Time Balance activity";
										sourceBuilder.b = 0;
										DataSource dataSource = sourceBuilder.a();

										// A fit_id of -1 marks a task with no Fit activity; such
										// tasks are skipped.
										Cursor cursor = Program.dataStore.queryTasks(true, 0);
										while (cursor.moveToNext())
										{
											int fitId = TimeBalanceDatabase.getInt(cursor, "fit_id");
											if (fitId != -1)
											{
												int taskId = TimeBalanceDatabase.getInt(cursor, "_id");
												Task task = Program.dataStore.getTask(taskId);
												DailyLog todayLog = Program.dataStore.getLog(taskId, today);
												// Tasks with no log for today, or a zero total,
												// produce no segment.
												if (todayLog != null && todayLog.minutes != 0)
												{
													// The segment ends at the task's check-out time if
													// that was today, otherwise now; e.g. check-out at
													// 10:15 with 45 logged minutes gives a segment from
													// 09:30 to 10:15.
													Date activityEnd = (task.checkOutDate != null && DateUtils.isToday(task.checkOutDate.getTime())) ? task.checkOutDate : today;
													Calendar cal = Calendar.getInstance();
													cal.setTime(activityEnd);
													// Subtracting the minutes places the segment just
													// before its end; a negative total would put the
													// start after the end and fail the start-before-end
													// condition below.
													cal.add(Calendar.MINUTE, todayLog.minutes * -1);
													Date activityStart = cal.getTime();
													String activity = i.a(fitId);

													// Create a data set holding the task's activity for today
													DataSet dataSet = DataSet.a(dataSource);
													DataPoint dataPoint = DataPoint.a(dataSet.b_3);
													TimeUnit time = TimeUnit.MILLISECONDS;
													// Fit point times are in nanoseconds, so 1,000 ms
													// becomes 1,000,000,000 ns.
													dataPoint.d = time.toNanos(activityStart.getTime());
													dataPoint.c_3 = time.toNanos(activityEnd.getTime());
													Value value = dataPoint.a(Field.a);
													int activityType = i.a(activity);
													// The field's format code must be 1, matching the
													// INT32 wording of the message.
													com.google.android.gms.common.internal.c.a(value.b_3 == 1,
															"Attempting to set an int value to a field that is not in INT32 format.  Please check the data type definition and use the right format.");
													value.c_3 = true;
													// The int's bit pattern is stored unchanged in the
													// float slot, so the activity type is kept exactly.
													value.d = Float.intBitsToFloat(activityType);
													DataSource pointSource = dataPoint.b_3;
													com.google.android.gms.common.internal.c.b(pointSource.i.equals(dataSet.b_3.i),
															"Conflicting data sources found %s vs %s", pointSource, dataSet.b_3);
													com.google.android.gms.common.internal.c.b(dataPoint.b_3.b.aa.equals(dataPoint.b_3.b.aa),
															"Conflicting data types found %s vs %s", dataPoint.b_3.b, dataPoint.b_3.b);
													com.google.android.gms.common.internal.c.b(dataPoint.c_3 > 0L,
															"Data point does not have the timestamp set: %s", dataPoint);
													com.google.android.gms.common.internal.c.b(dataPoint.d <= dataPoint.c_3,
															"Data point with start time greater than end time found: %s", dataPoint);
													DataSet.b(dataPoint);
													dataSet.a(dataPoint);
													// The result of each insert is checked on its own; a
													// failure is logged and the loop moves to the next
													// task.
													okay = com.google.android.gms.fitness.c.i.a(apiClient, dataSet).a(TimeUnit.MINUTES).a();
													if (!okay)
													{
														Log.w("Time Balance", "Error inserting activity " + activity);
													}
												}
											}
										}
										// Closed only on this path; the cursor is opened only
										// after a successful delete.
										cursor.close();
									}
								}
								// Just sync from Fit
								else
								{
									// After these steps calendar holds today's midnight, which is
									// later reused as the day key for the logs.
									Calendar calendar = Calendar.getInstance();
									long endTime = calendar.getTimeInMillis();
									calendar.set(Calendar.HOUR_OF_DAY, 0);
									calendar.set(Calendar.MINUTE, 0);
									calendar.set(Calendar.SECOND, 0);
									calendar.set(Calendar.MILLISECOND, 0);
									long startTime = calendar.getTimeInMillis();
									// One timestamp shared by all tasks updated in this pass.
									Date activityEnd = new Date();

									// Read today's activity time, aggregated by activity type
									DataReadRequest.a readBuilder = new DataReadRequest.a();
									DataType inputType = DataType.e;
									DataType outputType = DataType.G;
									com.google.android.gms.common.internal.c.a(inputType, "Attempting to use a null data type");
									// A type cannot be both aggregated and detailed; the new
									// builder's detailed list is checked before inputType is added
									// for aggregation.
									com.google.android.gms.common.internal.c.a(!readBuilder.a.contains(inputType),
											"Cannot add the same data type as aggregated and detailed");
									// The chosen output type must be one of those listed for
									// aggregating inputType.
									List<DataType> outputTypes = DataType.a(inputType);
									com.google.android.gms.common.internal.c.b(!outputTypes.isEmpty(),
											"Unsupported input data type specified for aggregation: %s", inputType);
									com.google.android.gms.common.internal.c.b(outputTypes.contains(outputType),
											"Invalid output aggregate data type specified: %s -> %s", inputType, outputType);
									if (!readBuilder.c.contains(inputType)) {
										readBuilder.c.add(inputType);
									}
									TimeUnit unit = TimeUnit.MILLISECONDS;
									readBuilder.f = unit.toMillis(startTime);
									readBuilder.g = unit.toMillis(endTime);
									TimeUnit bucketUnit = TimeUnit.MINUTES;
									com.google.android.gms.common.internal.c.b(readBuilder.h == 0, "Bucketing strategy already set to %s",
											Integer.valueOf(readBuilder.h));
									com.google.android.gms.common.internal.c.b(true,
											"Must specify a valid minimum duration for an activity segment: %d", Integer.valueOf(1));
									// One bucket per activity type. Segments shorter than one
									// minute (60,000 ms) are dropped.
									readBuilder.h = 3;
									readBuilder.i = bucketUnit.toMillis(1L);
									com.google.android.gms.common.internal.c.a(!readBuilder.b.isEmpty() || !readBuilder.a.isEmpty() || !readBuilder.d.isEmpty()
											|| !readBuilder.c.isEmpty(), "Must add at least one data source (aggregated or detailed)");
									com.google.android.gms.common.internal.c.a(readBuilder.f > 0L, "Invalid start time: %s", Long.valueOf(readBuilder.f));
									com.google.android.gms.common.internal.c.a(readBuilder.g > 0L && readBuilder.g > readBuilder.f, "Invalid end time: %s", Long.valueOf(readBuilder.g));
									boolean noAggregation = readBuilder.d.isEmpty() && readBuilder.c.isEmpty();
									// Aggregation and a bucketing strategy must come together:
									// with aggregated types present, h must be nonzero, which the
									// value 3 above provides.
									com.google.android.gms.common.internal.c.a(noAggregation && readBuilder.h == 0 || !noAggregation && readBuilder.h != 0,
											"Must specify a valid bucketing strategy while requesting aggregation");
									DataReadRequest readRequest = new DataReadRequest(readBuilder, (byte) 0);

									DataReadResult dataReadResult = com.google.android.gms.fitness.c.i.a(apiClient, readRequest).a();
									List<Bucket> buckets = dataReadResult.c_3;
									for (Bucket bucket : buckets)
									{
										// Only the first data set, and within it only the first
										// point, of each bucket is used.
										List<DataSet> dataSets = bucket.f;
										if (dataSets.size() > 0)
										{
											DataSet dataSet = dataSets.get(0);
											List<DataPoint> dataPoints = Collections.unmodifiableList(dataSet.c_3);
											if (dataPoints.size() > 0)
											{
												DataPoint dataPoint = dataPoints.get(0);
												int fitId = dataPoint.a(Field.a).a();
												// The value is divided by 1000 then by 60, so
												// 5,400,000 gives 90; integer division drops
												// remainders, so 119,999 gives 1.
												int minutes = dataPoint.a(Field.f).a() / 1000 / 60;
												
												// Every task is scanned for each bucket, so several
												// tasks sharing one fit_id all receive the same
												// minutes.
												Cursor cursor = Program.dataStore.queryTasks(true, 0);
												while (cursor.moveToNext()) 
												{
													if (TimeBalanceDatabase.getInt(cursor, "fit_id") == fitId)
													{
														int taskId = TimeBalanceDatabase.getInt(cursor, "_id");
														Task task = Program.dataStore.getTask(taskId);
														// Each matched task's check-out time is set to the
														// sync time, which is later used as its segment end
														// if replace mode runs again today.
														task.checkOutDate = activityEnd;
														Program.dataStore.updateTask(task);

														// Get entry for today
														DailyLog log = Program.dataStore.getLog(taskId, calendar.getTime());
														// With no entry for today, a new log is made for
														// this task keyed on midnight.
														if (log == null)
														{
															log = new DailyLog();
															log.taskId = taskId;
															log.day = calendar.getTime();
														}
														
														// The total replaces any earlier value instead of
														// adding to it, so syncing twice in a day does not
														// double-count.
														log.minutes = minutes;
														Program.dataStore.saveLog(log);
													}
												}
												cursor.close();
											}
										}
									}
								}

								// Reached after either branch, but only if no exception was thrown
								// before it.
								apiClient.c();
							}
						});
						thread.start();
					}
                })
				.a(new c.c_2() {
					@Override
                    public void a(ConnectionResult result) {
						Log.e("Time Balance", "Connection to Google Fit failed. Reason: " + result.toString());
                    }
                })
			.b();
			// onHandleIntent returns once this call completes and does not wait for any listener
			// or the worker thread.
			apiClient.b();
		}
	}
}

/*
 * Loads the user's loans chunk by chunk from the web service and feeds them into the
 * RemoteListManager base. Each reply is unpacked into Loan objects and handed to chunkLoaded with
 * the server's total count. The number of renewable loans seen so far is then published as extra
 * result data. A reply that cannot be unpacked is reported through chunkLoadFailed with a
 * localized message. A transport failure only logs and shows a toast.
 */
package dk.melnetix.libraryapp.net;

import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.Loan;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoansRemoteListManager extends RemoteListManager<Loan> {
	private static final String logTag = "LoansRemoteListManager";

	/**
	 * Under this key, the size of renewableIndices is published after each loaded chunk.
	 */
	public static final String EXTRA_RESULT_DATA_RESERVABLE_COUNT = "reservableCount";

	/**
	 * Holds absolute list positions, not positions within a chunk. The set is kept between loads,
	 * so its size counts every loaded chunk, and emptied by reset().
	 */
	private Set<Integer> renewableIndices = new HashSet<Integer>();

	/**
	 * The indices are cleared before the base reset, because that reset already requests chunk 0
	 * again. Doing it in this order keeps positions from the old list out of the new count.
	 */
	@Override
	public void reset() {
		renewableIndices.clear();
		super.reset();
	}

	@Override
	public void loadListChunk(final int offset, final int count) {
		final XmlRpcClientResultListener xmlRpcClientResultListener = new XmlRpcClientResultListener() {

			public void callFailed(String message) {
				Log.e(logTag, "Failed to load loans: "
						+ message);
				AppApplication.toast(
						R.string.failedToGetLoansText,
						Toast.LENGTH_LONG);
			}

			public void callCompleted(Object resultObj) {
				XmlRpcResultDumper.dump(resultObj);

				List<Loan> resultLoans = new ArrayList<Loan>();

				Map<String, Object> result = XmlRpcResultUtils
						.unpackStandardResult(resultObj);
				if (result == null) {
					chunkLoadFailed(offset, count,
							AppApplication
									.getAppContext()
									.getResources()
									.getString(
											R.string.failedToGetLoansText));
					return;
				}
				Map<String, Object> data = XmlRpcResultUtils
						.unpackStruct(result.get("data"));
				if (data == null) {
					chunkLoadFailed(offset, count,
							AppApplication
									.getAppContext()
									.getResources()
									.getString(
											R.string.failedToGetLoansText));
					return;
				}

				Object[] loansArr = XmlRpcResultUtils
						.unpackArray(data.get("data"));
				if (loansArr != null) {
					// Becomes listSize in chunkLoaded, which throws if offset plus the number of
					// loans exceeds it.
					Integer resultCount = (Integer) data
							.get("totalCount");
					int i = 0;

					for (Object loanObj : loansArr) {
						Map<String, Object> loanMap = XmlRpcResultUtils
								.unpackStruct(loanObj);

						Loan loan = new Loan();
						loan
								.setAuthor((String) loanMap
										.get("author"));
						loan
								.setLoanIsRenewable((Boolean) loanMap
										.get("loanIsRenewable"));
						loan
								.setTitle((String) loanMap
										.get("title"));
						// The reply gives seconds. The multiplication is done in long, so for
						// example 3,000,000 s becomes 3,000,000,000 ms, which is past the int
						// range.
						loan.setLoanDate(new Date(
								1000L * (Integer) loanMap
										.get("loanDate")));
						loan
								.setLoanDueDate(new Date(
										1000L * (Integer) loanMap
												.get("loanDueDate")));
						loan
								.setLoanId((String) loanMap
										.get("loanId"));
						// This is an absolute position, e.g. offset 20 and the third loan give 22.
						// Renewable loans are added and others removed, so reloading a chunk
						// updates a position instead of counting it twice.
						int index = offset + i++;
						if (loan.getLoanIsRenewable()) {
							renewableIndices.add(index);
						} else {
							renewableIndices.remove(index);
						}
						resultLoans.add(loan);
					}

					// chunkLoaded notifies listeners before the count below is updated, so a
					// listener that reads the extra data during those callbacks sees the previous
					// count.
					chunkLoaded(offset, resultCount,
							resultLoans);
					
					setExtraResultData(
							EXTRA_RESULT_DATA_RESERVABLE_COUNT,
							renewableIndices.size());
				} else {
					chunkLoadFailed(offset, count,
							AppApplication
									.getAppContext()
									.getResources()
									.getString(
											R.string.failedToGetLoansText));
					return;
				}
			}
		};

		XmlRpcClient xmlRpcClient = XmlRpcClient.getInstance();
		xmlRpcClient.getLoans(AppConfiguration.getInstance()
				.getCustomerId(), AppConfiguration.getInstance().getApiKey(),
				count, offset, xmlRpcClientResultListener);
	}

}

/*
 * Copies the cached party list on a background thread, sorts it newest first and delivers it to a
 * weakly held PartyListFragment. startLoading keeps at most one task by cancelling the previous
 * one before creating the next, and the caller must execute the task it returns.
 */
package in.android.vcredit.ui.party.list;

import android.os.AsyncTask;

import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PartyListLoader extends AsyncTask<Void, Void, List<Party>> {

    private static PartyListLoader instance;
    /**
     * The weak reference lets the fragment be collected while a load runs; if it is gone, the
     * result is dropped.
     */
    private WeakReference<ResultCallback> listenerRef;

    private PartyListLoader(PartyListFragment fragment) {
        listenerRef = new WeakReference<>(fragment);
    }

    public static synchronized PartyListLoader startLoading(PartyListFragment fragment) {
        if (instance != null) {
            if (!instance.isCancelled()) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded
                // load never delivers its result.
                instance.cancel(true);
            }
            instance = null;
        }
        instance = new PartyListLoader(fragment);
        return instance;
    }

    @Override
    protected List<Party> doInBackground(Void... voids) {
        // Sorting a copy leaves the order of the cached list unchanged.
        List<Party> contacts = new ArrayList<Party>(NameCache.getInstance().getAll());

        // A new Party is created only to call the sorting method on the copy.
        new Party().sortByDateDescending(contacts);
        return contacts;
    }

    @Override
    protected void onPostExecute(List<Party> contacts) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onResult(contacts);
        }
    }

    interface ResultCallback {
        void onResult(List<Party> contacts);
    }
}

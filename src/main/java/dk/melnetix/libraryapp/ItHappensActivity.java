/*
 * Lists the model's arrangement-type info objects in a ListView through ItHappensAdapter and opens
 * their details when one is clicked. onCreate sets the adapter, registers as an observer of the
 * model and calls update once so existing items show at once; onDestroy unregisters. Each
 * non-empty update replaces the adapter contents with the model's current list.
 */
package dk.melnetix.libraryapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.model.InfoGalleriModel;
import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.adapters.ItHappensAdapter;
import dk.melnetix.libraryapp.utils.ResourceUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ItHappensActivity extends LibraryAppActivity implements Observer {
    private static final String logTag = "ItHappensActivity";
    
    private ItHappensAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ithappens);
        
        adapter = new ItHappensAdapter(this);
        
        ListView lv = (ListView) findViewById(R.id.itHappensListView);
        
        ImageView wideLogoImageView = (ImageView) findViewById(R.id.itHappensWideLogoImageView);
        wideLogoImageView.setImageResource(ResourceUtils.getWideLogoResourceId());

        lv.setAdapter(adapter);
        
        // Registered only after the adapter exists, since every notification writes into the
        // adapter.
        InfoGalleriModel.getInstance().addInfoObjectsObserver(this);
        
        update();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InfoGalleriModel.getInstance().removeInfoObjectsObserver(this);
    }
    
    private void update() {
        // The arguments are unused; the observer method reads the model directly.
        update(null, null);
    }
    
    @Override
    public void update(Observable observable, Object data) {   
        List<InfoObject> ios = InfoGalleriModel.getInstance().getInfoObjects(InfoObject.TYPE_ARRANGEMENT);
        // An empty list is ignored, so the previous contents stay on screen rather than being
        // cleared.
        if (ios.size() != 0) {
            adapter.clear();
            adapter.addAll(ios);
        }
    }
    
    public void onItHappensItemClicked(View v) {
        // Requires the clicked view's tag to be an InfoObject; its id is sent under the same
        // "infoObjectId" extra the front page uses for the details activity.
        InfoObject io = (InfoObject) v.getTag();
        Log.d(logTag, "It happens item clicked");
        Intent intent = new Intent(this, NewsItemDetailsActivity.class);
        intent.putExtra("infoObjectId", io.getAbsoluteId().toString());
        startActivity(intent);
    }
}

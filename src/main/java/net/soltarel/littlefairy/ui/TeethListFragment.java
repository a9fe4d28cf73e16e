/*
 * Lists a child's teeth, either erupted or lost depending on the erupt argument, in a divided
 * RecyclerView fed by a TeethListViewModel. onCreateView builds an empty ToothAdapter, and an
 * observer on the view model's LiveData then fills it and switches between the list and a no-teeth
 * message. An item tap looks up the tooth at that position in the view model's current list and
 * passes its id to the host through OnTeethListFragmentListener. The same flag also picks the
 * title, the empty message, the view model factory and whether the about-loss menu item shows.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.ToothAdapter;
import app.fragments.BaseFragment;
import app.manager.UIManager;
import viewmodel.TeethListViewModel;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.ui.custom.RecyclerItemClickListener;
import net.soltarel.littlefairy.ui.custom.ViewModelFactory;
import app.chart.helpers.AppLog;

import java.util.ArrayList;
import java.util.List;

public class TeethListFragment extends BaseFragment implements ToothAdapter.ToothAdapterCallback {
    private RecyclerView recyclerView = null;
    private RecyclerView.Adapter adapter = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private OnTeethListFragmentListener listener = null;
    private TeethListViewModel viewModel = null;
    /**
     * Read from the arguments in onCreate; it stays false, meaning the lost-teeth list, when no
     * arguments were set.
     */
    private boolean erupt = false;
    
    public TeethListFragment() {}

    /**
     * The flag goes into the arguments bundle rather than a field, so it is restored when the
     * system recreates the fragment.
     */
    public static TeethListFragment newInstance(boolean erupt) {
    	TeethListFragment fragment = new TeethListFragment();
    	
        Bundle args = new Bundle();
    	args.putBoolean("erupt", erupt);
        fragment.setArguments(args);
        
        return fragment;
    }    
    
    /**
     * Without arguments erupt stays false, which gives the lost-teeth list.
     */
    public static TeethListFragment newInstance() {
    	TeethListFragment fragment = new TeethListFragment();
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {   
        AppLog.debug("TeethListFragment", "onAttach");
    	super.onAttach(activity);
        
        // Fails fast with a message naming the host when the host does not implement the listener.
        try {
            listener = (OnTeethListFragmentListener) activity;

         } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
              + " must implement OnTeethListFragmentListener");
         }
    } 

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState); 

        Bundle args = getArguments();
        if (args != null) {
        	erupt = args.getBoolean("erupt");
        }
        
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    	menuInflater.inflate(R.menu.teeth_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	AppLog.verbose("TeethListFragment", this + " onCreateView [" + getFragmentName() + "]");
    	
		UIManager appManager = UIManager.getInstance();
    	Child child = appManager.getCurrentChild();
        String name = appManager.getChildName(child, true);
        // Set each time the view is created, with the child's name and a title that depends on the
        // list kind.
        setActionBarTitleAndSubtitle(name, erupt ? R.string.title_erupt_teeth : R.string.title_lost_teeth);
        View view = inflater.inflate(R.layout.fragment_teeth_list, container, false);   	
    	Context context = view.getContext();
    	// Starts empty; the observer below supplies the rows once the view model publishes its
    	// list.
    	adapter = new ToothAdapter(getActivity().getApplicationContext(), new ArrayList<Tooth>(), this, child, erupt);
    	recyclerView = view.findViewById(R.id.list);
    	recyclerView.setHasFixedSize(true);
    	recyclerView.setAdapter(adapter);
    	layoutManager = new LinearLayoutManager(context.getApplicationContext()); 
    	recyclerView.setLayoutManager(layoutManager);
    	recyclerView.setItemAnimator(new DefaultItemAnimator());
    	DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
    	decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
    	recyclerView.addItemDecoration(decoration);     	
    	recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The position indexes the view model's current list, which relies on the adapter
				// showing that same list in the same order.
				Tooth tooth = (Tooth) ((List) viewModel.getItems().getValue()).get(position);
				// listener is null after onDetach, so a tap that arrives after detaching is
				// dropped.
				if (tooth != null && listener != null) {
					listener.onToothSelected(tooth.id);
				}
			}
		}));

    	// Only the erupt list uses ViewModelFactory, with the flag passed as the string "true";
    	// the lost list uses the default factory. Both view models are scoped to this fragment, so
    	// they survive configuration changes.
    	if (erupt) {
    		viewModel = new ViewModelProvider(this, new ViewModelFactory(getActivity().getApplication(), String.valueOf(erupt))).get(TeethListViewModel.class);
    	} else {
    		viewModel = new ViewModelProvider(this).get(TeethListViewModel.class);
    	}
    	
    	Observer pagedListObserver = new Observer() {	
			@Override
			public void onChanged(Object o) {
				updateTeeth((List<Tooth>) o);
			}

			public void updateTeeth(List<Tooth> teeth) {
				View v = getView();
				// Guards against a callback arriving when there is no view to update.
				if (v == null) {
					return;
				}
				
				// A null or empty list, for example one of size 0, shows the no-teeth text and
				// hides the list; any tooth reverses that.
				boolean hasTeeth = teeth != null && teeth.size() > 0;
				TextView noTeeth = v.findViewById(R.id.noTeeth);
				noTeeth.setText(erupt ? R.string.erupt_list_none : R.string.loss_list_none);
				noTeeth.setVisibility(hasTeeth ? View.GONE : View.VISIBLE);
				v.findViewById(R.id.list).setVisibility(hasTeeth ? View.VISIBLE : View.GONE);

				((ToothAdapter) adapter).addTeeth(teeth);			
				// After addTeeth the whole list is redrawn, since no positions of the change are
				// known.
				adapter.notifyDataSetChanged();
			}
    	};
	
    	// Tied to the view lifecycle, so the observer is removed when the view is destroyed and a
    	// fresh one is added on the next onCreateView.
    	viewModel.getItems().observe(getViewLifecycleOwner(), pagedListObserver);
    	
	    return view;
    }	   
 
    @Override 
    public void onDetach() { 
        super.onDetach(); 
        // Cleared so that item taps after detaching are not forwarded, as checked in the click
        // handler.
        listener = null;
    }    

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	// Of the menu items named here, every one is hidden except about-loss, which shows only on
    	// the lost-teeth list.
    	menu.findItem(R.id.action_person).setVisible(false);
    	menu.findItem(R.id.action_animations).setVisible(false);
    	menu.findItem(R.id.action_timeline).setVisible(false);
    	menu.findItem(R.id.action_account).setVisible(false);
    	menu.findItem(R.id.action_list_dentists).setVisible(false);
    	menu.findItem(R.id.action_add_person).setVisible(false);
    	menu.findItem(R.id.action_capture_screen).setVisible(false);
    	menu.findItem(R.id.action_privacy_policy).setVisible(false);
    	menu.findItem(R.id.action_about_loss).setVisible(!erupt);
        menu.findItem(R.id.action_store).setVisible(false);
		menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public String getFragmentName() {
    	// Also used in the onCreateView log line.
    	return "TeethListFragment";
    }

	public interface OnTeethListFragmentListener {
        /**
         * toothId is the id of the tapped Tooth.
         */
        void onToothSelected(long toothId);
    }    
    
}

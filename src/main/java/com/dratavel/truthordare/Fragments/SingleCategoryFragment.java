/*
 * Lists the tasks of one category in a RecyclerView, with a bubble colour per category and, except
 * for the online category, a tap-to-delete dialog. The creator assigns categoryId before the view
 * is built. setupRecyclerViewWithRecyclerViewAndCategoryId then takes that category's task list
 * from DataManager's shared taskCategoriesArray by index. The online category gets an adapter only
 * once DataManager marks it ready and exactly five categories exist. Until then, the local
 * broadcast "onlineCategoryStatus", received while the view exists, retries the setup.
 */
package com.dratavel.truthordare.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Objects.CategoryObject;
import com.dratavel.truthordare.Objects.TaskObject;
import com.dratavel.truthordare.R;

import java.util.ArrayList;

public class SingleCategoryFragment extends Fragment {

    /**
     * Index into DataManager.taskCategoriesArray. It must be set before onCreateView, and it also
     * picks the bubble colour and whether deleting is offered.
     */
    public int categoryId;
    DataManager dataManager;
    public RecyclerView rv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root element is the RecyclerView itself, so the inflated view is cast
        // directly.
        rv = (RecyclerView) inflater.inflate(R.layout.single_category_fragment, container, false);

        dataManager = DataManager.getInstance(getActivity());

        setupRecyclerViewWithRecyclerViewAndCategoryId(rv, categoryId);

        // Only the online category listens, because only its tasks can become ready after the view
        // exists.
        if (categoryId == DataManager.CategoryId.CategoryIdOnline.intValue) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onlineCategoryStatus,
                    new IntentFilter("onlineCategoryStatus"));

        }

        return rv;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView; a receiver that was never registered is
        // ignored.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onlineCategoryStatus);
    }

    /**
     * Builds a new adapter over the current task list, so changes made in DataManager become
     * visible.
     */
    public void reloadData() {
        setupRecyclerViewWithRecyclerViewAndCategoryId(rv, categoryId);

        rv.getAdapter().notifyDataSetChanged();
    }

    public void setupRecyclerViewWithRecyclerViewAndCategoryId(RecyclerView recyclerView, int categoryId) {
        if (categoryId != DataManager.CategoryId.CategoryIdOnline.intValue) {
            // get throws IndexOutOfBoundsException if categoryId is not below the list's size.
            CategoryObject selectedCategoryObject = dataManager.taskCategoriesArray.get(categoryId);
            ArrayList<TaskObject> tasks = selectedCategoryObject.getTasksArray();
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            recyclerView.setAdapter(new TaskAdapter(getActivity(), tasks));
        } else {
            // If this check fails, no adapter is set and the list keeps whatever adapter it had,
            // which is none on the first call.
            if (dataManager.isOnlineCategoryReady && dataManager.taskCategoriesArray.size() == 5) {
                CategoryObject selectedCategoryObject = dataManager.taskCategoriesArray.get(categoryId);
                ArrayList<TaskObject> tasks = selectedCategoryObject.getTasksArray();
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
                recyclerView.setAdapter(new TaskAdapter(getActivity(), tasks));
            }
        }
    }

    private BroadcastReceiver onlineCategoryStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast alone is not taken as readiness: the flag is checked again here, and
            // the setup adds its own size check.
            if (dataManager.isOnlineCategoryReady) {
                setupOnlineCategoryRecyclerView();
            }
        }
    };

    public void setupOnlineCategoryRecyclerView() {
        setupRecyclerViewWithRecyclerViewAndCategoryId(rv, DataManager.CategoryId.CategoryIdOnline.intValue);
    }

    public class TaskAdapter
            extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground = mTypedValue.resourceId;
        /**
         * Holds the list passed to the constructor, not a copy.
         */
        private ArrayList<TaskObject> mValues;

        public TaskObject getValueAt(int position) {
            return mValues.get(position);
        }

        public TaskAdapter(Context context, ArrayList<TaskObject> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            String taskDescription;
            TaskObject currentTaskObj = mValues.get(position);

            // Built-in tasks with a local key show the string resource of that name. User-made or
            // keyless tasks (online tasks carry an empty key) show their stored text.
            if (currentTaskObj.getLocalKey() != null && !currentTaskObj.getLocalKey().isEmpty() && !currentTaskObj.isUserMade) {
                // The key must name a string resource in the hardcoded package. Otherwise
                // getIdentifier returns 0 and getString throws Resources.NotFoundException.
                taskDescription = getResources().getString(
                        getResources().getIdentifier(currentTaskObj.getLocalKey(), "string", "com.dratavel.truthordare"));
            } else {
                taskDescription = mValues.get(position).getTaskDescription();
            }

            holder.mBoundString = taskDescription;
            holder.mTextView.setText(taskDescription);

            int currentApiVersion = android.os.Build.VERSION.SDK_INT;

            // Categories 0 to 4 each get a fixed bubble drawable. Any other id leaves the bubble
            // from the list_item layout.
            switch (categoryId) {
                case 0:
                    //noinspection deprecation
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue));
                    } else {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue));
                    }

                    break;
                case 1:
                    //noinspection deprecation
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange));
                    } else {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange));
                    }

                    break;
                case 2:
                    //noinspection deprecation
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordo));
                    } else {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordo));
                    }

                    break;
                case 3:
                    //noinspection deprecation
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.green));
                    } else {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.green));
                    }
                    break;
                case 4:
                    //noinspection deprecation
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.purple_));
                    } else {
                        holder.bubbleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.purple_));
                    }
                    break;
            }

            // A final copy lets the anonymous dialog listener use the text bound for this row.
            final String finalTaskDescription = taskDescription;

            // Online tasks get no click listener, so they cannot be deleted from this list.
            if (categoryId != DataManager.CategoryId.CategoryIdOnline.intValue) {
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(finalTaskDescription)
                                .setPositiveButton(R.string.kDelete,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The removal acts on the category DataManager
                                                // reports as selected, and it refuses to empty it.
                                                // Example: with 2 tasks the task is removed, while
                                                // with 1 a warning dialog appears instead. The index
                                                // removed is the position captured when this row was
                                                // bound.
                                                if (dataManager.selectedCategoryObject(getContext()).tasksArray.size() > 1) {
                                                    dataManager.selectedCategoryObject(getContext()).tasksArray.remove(position);
                                                    // After removing, the list is refreshed, the
                                                    // categories are saved through DataManager, and the
                                                    // tasks fragment updates its navigation bar title.
                                                    notifyDataSetChanged();
                                                    dataManager.saveTaskCategoriesDataToDataSource(getContext());
                                                    ((MainActivity)getActivity()).tasksFragment.updateNavigationBarTitle();
                                                } else {
                                                    new AlertDialog.Builder(getActivity()).setTitle(R.string.kDontLeaveEmptyCategoryText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    }).show();
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.kCancelButtonStateCacnel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mTextView;
            public final RelativeLayout cardView;
            public final ImageView bubbleImage;
            public String mBoundString;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mTextView = view.findViewById(R.id.taskLabel);
                cardView = view.findViewById(R.id.taskCard);
                bubbleImage = view.findViewById(R.id.bubbleImage);
            }

            @Override
            public String toString() {
                // Adds the displayed task text to the default description, so the holder is easy
                // to identify in logs.
                return super.toString() + " '" + mTextView.getText();
            }
        }
    }
}

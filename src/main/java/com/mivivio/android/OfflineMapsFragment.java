package com.mivivio.android;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivivio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shown by MapsActivity when there is no network: the bundled system map, then the maps saved for
 * offline use in the app's maps folder. A pick opens the map in MapImageFragment.
 */
public class OfflineMapsFragment extends TaggedFragment
{
	/**
	 * Saved file names, in list order after the bundled map's row.
	 */
	private List<String> mapFilenames = new ArrayList<String>();

	public OfflineMapsFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_offline_maps, container, false);

		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_maps);

		String sdCardDirectoryMaps = Environment.getExternalStorageDirectory().getPath() +
				getResources().getString(R.string.slash) + getResources().getString(R.string.app_name) +
				MapImageFragment.MAPS_DIRECTORY;

		List<String> labels = new ArrayList<String>();
		labels.add(getResources().getString(R.string.system_map));

		mapFilenames.clear();
		File[] files = new File(sdCardDirectoryMaps).listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				// An unconfirmed download, not a saved map, is left out.
				if (file.isFile() && !file.getName().equals(MapImageFragment.TEMP_FILENAME))
				{
					mapFilenames.add(file.getName());
					labels.add(file.getName());
				}
			}
		}

		ListView l_maps = (ListView) root.findViewById(R.id.maps_list);
		l_maps.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
		l_maps.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle args = new Bundle();
				// Row 0 is the map bundled with the app; the others are saved files.
				if (position == 0)
					args.putBoolean("isLocal", true);
				else
					args.putString("mapFilename", mapFilenames.get(position - 1));

				MapImageFragment mapFragment = new MapImageFragment();
				mapFragment.setArguments(args);

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_content, mapFragment);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		return root;
	}
}

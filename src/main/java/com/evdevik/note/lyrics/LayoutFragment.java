/*
 * A Fragment that inflates the layout resource id passed to newInstance and returns it as its
 * view.
 */
package com.evdevik.note.lyrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment
{
  int layoutResId;
  View rootView;

  public static LayoutFragment newInstance(int layoutResId)
  {
    LayoutFragment f = new LayoutFragment();
    f.layoutResId = layoutResId;
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // When the id is 0, nothing is inflated, and rootView, still null on a new instance, is
    // returned as the view.
    if (layoutResId != 0)
    {
      rootView = inflater.inflate(layoutResId, container, false);
    }
    return rootView;
  }
}

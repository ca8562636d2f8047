/*
 * Lists the readable pictures directly inside DCIM on external storage, one row each with a
 * thumbnail and file name. A background task walks the folder and hands each match to the UI
 * thread, which adds it to the adapter. A tap opens PhotoShow with the file's path. A long press
 * highlights the row and opens a dialog that shares the file or deletes it; after a delete the
 * list is rebuilt with a new adapter and a new scan.
 */
package zaldefen.wifitool.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import gbk.cam.wifi.R;

import zaldefen.wifitool.PhotoShow;
import zaldefen.wifitool.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class FragmentOnline extends FragmentBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private FileAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Must be assigned before the scan task is built, because the task copies mAdapter when it
        // is constructed.
        mAdapter = new FileAdapter(getActivity(), null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        new ScanVideoTask().execute();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions follow the order in which the scan added files.
        File f = mAdapter.getItem(position);
        Intent intent=new Intent(getActivity(),PhotoShow.class);
        intent.putExtra("path",f.getPath());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View item, final int position, long id) {
        // Only rows currently attached to the list are reset, which leaves the pressed row as the
        // single blue one among them.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            mListView.getChildAt(i).setBackgroundResource(R.color.background);
        }
        item.setBackgroundResource(R.color.blue);
        final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater factory = LayoutInflater.from(getActivity());//提示框
        View dialogView = factory.inflate(R.layout.delete, null);


        // 对话框
        alert.setView(dialogView);
        buttondelete = (Button) dialogView.findViewById(R.id.button2);// 删除当前对话框中点击的照片视频
        // Final so both button handlers act on the same file.
        final File f = mAdapter.getItem(position);
        buttonemail = (Button) dialogView.findViewById(R.id.button1);
        buttonemail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);// 发送邮件
                intent.setType("application/octet-stream"); // 设置邮件格式
                // The file goes out as a file-scheme URI, with a generic binary MIME type.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)); // 分享文件
                startActivity(intent);// 开始分享
                alert.dismiss();

            }
        });
        buttondelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is rebuilt whether or not the delete succeeds. The old task, if still
                // running, keeps filling only its own detached adapter.
                f.delete();
                mAdapter = new FileAdapter(getActivity(), null);
                mListView.setAdapter(mAdapter);
                new ScanVideoTask().execute();
                alert.dismiss();

            }
        });

        alert.show();
        System.out.println("Item LONG clicked. Position:" + position);

        // Returning true consumes the long press, so onItemClick does not also run for it.
        return true;
    }

    private class FileAdapter extends ArrayAdapter<File> {

        public FileAdapter(Context context, ArrayList<File> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File f = getItem(position);
            // Recycled rows are reused; only a new row is inflated.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_online_item, null);
            }

            // The whole file is decoded at full size on each bind. A null result from a file that
            // cannot be decoded just leaves the image view empty.
            Bitmap bm = BitmapFactory.decodeFile(f.getPath());
            ImageView imageView = (ImageView) convertView
                    .findViewById(R.id.thumbnail1);
            imageView.setImageBitmap(bm);

            TextView textView = (TextView) convertView.findViewById(R.id.title);
            textView.setText(f.getName());
            return convertView;
        }
    }

    private Button buttondelete;

    private Button buttonemail;

    private class ScanVideoTask extends AsyncTask<Void, File, Void> {
        // The adapter this scan fills; a rescan after a delete fills its own new one.
        private final FileAdapter mTaskAdapter = mAdapter;

        @Override
        protected Void doInBackground(Void... params) {
            // Only this one folder on primary external storage is scanned.
            File f = new File(Environment.getExternalStorageDirectory() + "/DCIM");
            eachAllMedias(f);
            return null;
        }

        @Override
        protected void onProgressUpdate(File... values) {
            // Runs on the UI thread. Each publishProgress call carries a single file, so only the
            // first element is read.
            mTaskAdapter.add(values[0]);
            mTaskAdapter.notifyDataSetChanged();
        }

        public void eachAllMedias(File f) {

            // A missing or non-directory root adds nothing. listFiles can return null on an I/O
            // error, which is checked below.
            if (f != null && f.exists() && f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Subfolders are skipped rather than descended into, so pictures nested
                        // inside DCIM subfolders never appear.
                        if (!file.isDirectory() && file.exists() && file.canRead()) {

                            if (FileUtils.isPicture(file)) {
                                publishProgress(file);
                            }
                        }
                    }
                }
            }
        }
    }

}

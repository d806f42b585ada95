package kr.co.lanleto.companity.Search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.lanleto.companity.R;

/**
 * Takes the address of a web page and returns it as a SearchItem under "searchItem". The page
 * itself is not fetched: its host stands as the title and the address as the snippet, with no
 * thumbnail.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        final EditText urlText = findViewById(R.id.search_url_txt);

        findViewById(R.id.toolbar_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlText.getText().toString().trim();
                if (url.length() == 0) {
                    Toast.makeText(SearchActivity.this, R.string.link_empty_warning, Toast.LENGTH_SHORT).show();
                    return;
                }

                String host = Uri.parse(url).getHost();
                SearchItem item = new SearchItem();
                item.setTitle(host != null ? host : url);
                item.setSnippet(url);
                item.setUrl(url);
                item.setThumbnail("");

                Intent result = new Intent();
                result.putExtra("searchItem", item);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        findViewById(R.id.close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

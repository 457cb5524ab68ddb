/*
 * Checks that the asset provider, asked through the content resolver for a path with no asset,
 * throws FileNotFoundException instead of returning a stream.
 */
package com.mivorio.dev421413.app523835.provider;

import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    @Test
    public void pathWithNoAssetFailsAsAMissingFile() throws Exception {
        Uri missing = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/Gallery71849/missing.jpg");
        try {
            RuntimeEnvironment.getApplication().getContentResolver().openInputStream(missing);
            // Reached only if openInputStream returned a stream.
            fail("a missing asset was served");
        } catch (FileNotFoundException expected) {
            // the provider reports the asset as a missing file
        }
    }
}

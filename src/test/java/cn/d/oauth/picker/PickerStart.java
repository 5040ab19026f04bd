package cn.d.oauth.picker;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.d.oauth.picker.ui.DownjoySigninActivity;

/**
 * The start: does Android's part when a user adds an account of type "cn.d.oauth" (the account
 * system binds AuthenticatorService and calls addAccount), opens the screen that comes back and
 * saves a picture of it to target/sign-in.png. Run with: mvn -q test -Dtest=PickerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerStart {
    @Test
    public void start() throws Exception {
        Intent intent = AccountSystem.addAccount(null, null);
        Activity screen = Robolectric.buildActivity(DownjoySigninActivity.class, intent).setup().get();
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target", "sign-in.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(screen.findViewById(R.id.ok_button));
    }
}

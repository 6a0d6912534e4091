parcelable android.os.Bundle;
parcelable android.content.Intent;
parcelable android.net.Uri;
parcelable android.graphics.Bitmap;

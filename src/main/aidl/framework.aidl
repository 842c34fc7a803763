parcelable android.os.Bundle;
parcelable android.location.Location;
parcelable android.net.Uri;

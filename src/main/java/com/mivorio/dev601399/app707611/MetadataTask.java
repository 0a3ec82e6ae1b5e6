package com.mivorio.dev601399.app707611;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The screens keep the running lookup in a field of this type so
 * that closing the progress dialog or the screen can cancel it; a cancelled lookup reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

/*
 * Stand-in for two host parts of android.os.ParcelFileDescriptor that Robolectric lacks, on top of
 * Robolectric's own shadow. Registered as a Robolectric shadow in robolectric.properties.
 * createReliablePipe gives the two ends of a real pipe, a FIFO made with mkfifo whose write end is
 * opened read-write, so the reader blocks until bytes come and sees the end when the writer
 * closes. A descriptor written to a Parcel while it stays open hands the receiver a copy of
 * itself, as Binder does, instead of waiting for the sender to close it.
 */
package cn.syletia.reader.stub;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptors extends ShadowParcelFileDescriptor {
  @RealObject private ParcelFileDescriptor real;

  @Implementation
  protected static ParcelFileDescriptor[] createReliablePipe() throws IOException {
    File fifo = new File(Files.createTempDirectory("pipe").toFile(), "fifo");
    try {
      if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
        throw new IOException("mkfifo failed");
      }
    } catch (InterruptedException stopped) {
      throw new IOException(stopped);
    }
    // Opening the write end read-write does not wait for a reader, and the read end then finds it.
    ParcelFileDescriptor writer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    ParcelFileDescriptor reader = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
    fifo.delete();
    fifo.getParentFile().delete();
    return new ParcelFileDescriptor[] {reader, writer};
  }

  @Override
  @Implementation
  protected void writeToParcel(Parcel out, int flags) {
    if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) {
      super.writeToParcel(out, flags);
      return;
    }
    try {
      real.dup().writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    } catch (IOException failure) {
      throw new IllegalStateException(failure);
    }
  }
}

/*
 * Binder interface for three cross-process calls: mark the start of important speech, mark its
 * end, and ask whether it is playing. The serving side extends Stub, which turns incoming
 * transaction codes into calls on those methods. Proxy packs each call into a Parcel for a remote
 * binder. asInterface chooses between them, and both ends must share DESCRIPTOR and the three
 * transaction codes.
 */
package cld.navi;

public interface IProcessImportantTts extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements IProcessImportantTts {
		/**
		 * Same string as the action AudioFocusHelper binds with; it is written as the interface
		 * token and checked on receipt.
		 */
		private static final java.lang.String DESCRIPTOR = "cld.navi.IProcessImportantTts";
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Lets queryLocalInterface return this object, so callers in the same process skip
			// marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IProcessImportantTts interface,
		 * generating a proxy if needed.
		 */
		public static IProcessImportantTts asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
			// A local implementation is used directly; any other binder, including a remote one,
			// is wrapped in a Proxy.
			if (((iin != null) && (iin instanceof IProcessImportantTts))) {
				return ((IProcessImportantTts)iin);
			}
			return new IProcessImportantTts.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onBeginImportantTts: {
					// enforceInterface rejects a call whose token is not DESCRIPTOR before the
					// method runs.
					data.enforceInterface(DESCRIPTOR);
					this.onBeginImportantTts();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onEndImportantTts: {
					data.enforceInterface(DESCRIPTOR);
					this.onEndImportantTts();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_IsImportantTtsPlaying: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.IsImportantTtsPlaying();
					reply.writeNoException();
					// The boolean is sent as 1 or 0; Proxy reads any non-zero int as true.
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
			}
			// Unknown codes fall back to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IProcessImportantTts {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onBeginImportantTts() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make this a blocking two-way call that waits for the reply.
					mRemote.transact(Stub.TRANSACTION_onBeginImportantTts, _data, _reply, 0);
					// Rethrows an exception that the serving side recorded in the reply.
					_reply.readException();
				} finally {
					// finally returns both pooled Parcels even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onEndImportantTts() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onEndImportantTts, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean IsImportantTtsPlaying() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_IsImportantTtsPlaying, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in method order; both ends must agree on
		 * them.
		 */
		static final int TRANSACTION_onBeginImportantTts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onEndImportantTts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_IsImportantTtsPlaying = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}

	public void onBeginImportantTts() throws android.os.RemoteException;

	public void onEndImportantTts() throws android.os.RemoteException;

	public boolean IsImportantTtsPlaying() throws android.os.RemoteException;

}

package com.zaldera.mail.desktop

import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.NativeFilePicker
import com.zaldera.mail.ui.common.PickResult
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CompletableDeferred

/**
 * Cuadro nativo de Windows (IFileDialog) vía JNA. Se muestra en un hilo
 * propio inicializado como STA; si la creación del objeto COM falla se
 * devuelve [PickResult.Unavailable].
 */
object WindowsFileDialog : NativeFilePicker {

    private val CLSID_FileOpenDialog = Guid.GUID("{DC1C5A9C-E88A-4DDE-A5A1-60F82A20AEF7}")
    private val CLSID_FileSaveDialog = Guid.GUID("{C0B4E2F3-BA21-4773-8DBA-335EC946EB8B}")
    private val IID_IFileOpenDialog = Guid.GUID("{D57C7288-D4AD-4768-BE02-9D969532D960}")
    private val IID_IFileSaveDialog = Guid.GUID("{84BCCD23-5FDE-4CDB-AEA4-AF64B83D78AB}")
    private val IID_IShellItem = Guid.GUID("{43826D1E-E718-42EE-BC55-A1E261C37BFE}")

    // GUIDs de cliente estables: persisten la última carpeta POR TIPO.
    private val CLIENT_ATTACH = Guid.GUID("{6E0F3B1A-1B5C-4D2E-9A41-1B0E07E5A101}")
    private val CLIENT_SAVE = Guid.GUID("{6E0F3B1A-1B5C-4D2E-9A41-1B0E07E5A102}")
    private val CLIENT_FOLDER = Guid.GUID("{6E0F3B1A-1B5C-4D2E-9A41-1B0E07E5A103}")

    // Índices de vtable de IFileDialog (IFileOpenDialog comparte los
    // primeros 27; los métodos específicos de apertura empiezan en 27).
    private const val SHOW = 3
    private const val SET_FILE_TYPES = 4
    private const val SET_OPTIONS = 9
    private const val GET_OPTIONS = 10
    private const val SET_DEFAULT_FOLDER = 11
    private const val SET_FILE_NAME = 15
    private const val SET_TITLE = 17
    private const val GET_RESULT = 20
    private const val SET_CLIENT_GUID = 24
    private const val GET_RESULTS = 27 // IFileOpenDialog
    private const val RELEASE = 2

    // FOS_*
    private const val FOS_OVERWRITEPROMPT = 0x2
    private const val FOS_NOCHANGEDIR = 0x8
    private const val FOS_PICKFOLDERS = 0x20
    private const val FOS_FORCEFILESYSTEM = 0x40
    private const val FOS_ALLOWMULTISELECT = 0x200
    private const val FOS_PATHMUSTEXIST = 0x800
    private const val FOS_FILEMUSTEXIST = 0x1000

    /**
     * 0x80058000 is above Int.MAX_VALUE, so it is written as its signed 32-bit value: 0x80058000 −
     * 2^32 = −0x7FFA8000.
     */
    private const val SIGDN_FILESYSPATH = -0x7FFA8000 // 0x80058000

    /**
     * The HRESULT that Show returns is compared as a signed Int, so 0x800704C7 becomes
     * −0x7FF8FB39.
     */
    private const val ERROR_CANCELLED_HR = -0x7FF8FB39 // 0x800704C7

    private interface Shell32Ex : StdCallLibrary {
        fun SHCreateItemFromParsingName(
            path: WString,
            bindCtx: Pointer?,
            riid: Guid.GUID,
            out: PointerByReference,
        ): Int // HRESULT
    }

    // Enlace tardío: si shell32 no carga, el atajo de la carpeta inicial
    // sencillamente se omite.
    private val shell: Shell32Ex? by lazy {
        runCatching { Native.load("shell32", Shell32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS) }
            .getOrNull()
    }

    override suspend fun pick(request: FileRequest, parent: Window?): PickResult {
        // El handle de ventana se obtiene antes de lanzar el hilo; el
        // hilo solo recibe el HWND.
        val hwnd = NativeWindowHandle.hwnd(parent)
        val result = CompletableDeferred<PickResult>()
        // Cualquier excepción del hilo degrada a "no disponible".
        val thread = Thread({
            // runCatching catches any Throwable, including JNA link errors, so the deferred is
            // always completed and await never hangs.
            runCatching { showOnStaThread(request, hwnd) }
                .onSuccess { result.complete(it) }
                .onFailure { t ->
                    System.err.println("1B Mail: diálogo de ficheros de Windows falló (${t.message})")
                    result.complete(PickResult.Unavailable)
                }
        }, "1bmail-filedialog").apply { isDaemon = true }
        // As a daemon thread, it does not keep the JVM alive if the app exits while the dialog is
        // open.
        thread.start()
        return result.await()
    }

    // Llamada directa por la vtable COM.
    private const val CC_STDCALL = 63 // com.sun.jna.Function.ALT_CONVENTION

    /** Llama a la entrada [index] de la vtable de la interfaz COM apuntada por [obj]. */
    private fun vcall(obj: Pointer, index: Int, vararg args: Any?): Int {
        val vtbl = obj.getPointer(0)
        // Entry address is index times pointer size. On 64-bit, GET_RESULT (20) is read at offset
        // 160 of the vtable.
        val fn = Function.getFunction(
            vtbl.getPointer(index.toLong() * Native.POINTER_SIZE), CC_STDCALL
        )
        // The interface pointer goes first as the implicit this argument of every COM method.
        return fn.invokeInt(arrayOf<Any?>(obj, *args))
    }

    private fun showOnStaThread(r: FileRequest, owner: WinDef.HWND?): PickResult {
        // COM is initialized on this dedicated thread, so the apartment never depends on which
        // thread runs the coroutine.
        val init = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED).toInt()
        try {
            val save = r.mode == FileRequest.Mode.Save
            val ref = PointerByReference()
            val hr = Ole32.INSTANCE.CoCreateInstance(
                if (save) CLSID_FileSaveDialog else CLSID_FileOpenDialog,
                null, WTypes.CLSCTX_INPROC_SERVER,
                if (save) IID_IFileSaveDialog else IID_IFileOpenDialog,
                ref,
            )
            // Any failed HRESULT, not only a missing class, ends as Unavailable. In that case no
            // Release is owed.
            if (hr.toInt() != 0) return PickResult.Unavailable
            val dlg = ref.value
            // Retiene los Memory de los filtros hasta después del RELEASE
            // del diálogo.
            val keep = ArrayList<Any>()
            try {
                return runDialog(dlg, r, owner, keep)
            } finally {
                // Release runs even if runDialog throws. keep is cleared only afterwards, so
                // filter memory outlives every call that could read it.
                vcall(dlg, RELEASE)
                keep.clear()
            }
        } finally {
            // CoUninitialize solo si CoInitializeEx devolvió S_OK o S_FALSE.
            when (init) {
                0, 1 -> Ole32.INSTANCE.CoUninitialize()
            }
        }
    }

    /**
     * Configura opciones/tipos/carpeta/título, muestra el diálogo y
     * lee el resultado. [keep] retiene los Memory de filtros para que
     * sobrevivan a Show; vaciarla es trabajo del invocador.
     */
    private fun runDialog(
        dlg: Pointer,
        r: FileRequest,
        owner: WinDef.HWND?,
        keep: MutableList<Any>,
    ): PickResult {
        val save = r.mode == FileRequest.Mode.Save

        // Opciones: rutas del sistema de archivos, sin cambiar el
        // directorio del proceso, ruta existente, y según el modo
        // multiselección, carpetas o aviso de sobrescritura.
        val opts = IntByReference()
        // Options are read first and OR-ed, so the dialog's default flags are kept rather than
        // replaced.
        vcall(dlg, GET_OPTIONS, opts)
        // For OpenFiles this adds 0x40|0x8|0x800|0x1000|0x200 = 0x1A48 to the defaults.
        opts.value = opts.value or
            FOS_FORCEFILESYSTEM or FOS_NOCHANGEDIR or FOS_PATHMUSTEXIST or
            when (r.mode) {
                FileRequest.Mode.OpenFiles -> FOS_FILEMUSTEXIST or FOS_ALLOWMULTISELECT
                FileRequest.Mode.Folder -> FOS_PICKFOLDERS
                FileRequest.Mode.Save -> FOS_OVERWRITEPROMPT
            }
        vcall(dlg, SET_OPTIONS, opts.value)

        vcall(dlg, SET_CLIENT_GUID, when (r.mode) {
            FileRequest.Mode.OpenFiles -> CLIENT_ATTACH
            FileRequest.Mode.Folder -> CLIENT_FOLDER
            FileRequest.Mode.Save -> CLIENT_SAVE
        })

        vcall(dlg, SET_TITLE, WString(r.title))
        // The suggested name is applied only in Save mode and ignored for other modes.
        if (save) r.suggestedName?.let { vcall(dlg, SET_FILE_NAME, WString(it)) }

        // Carpeta inicial por defecto; solo si el directorio existe.
        r.initialDir?.takeIf { Files.isDirectory(it) }?.let { dir ->
            val item = PointerByReference()
            // If shell32 failed to load, the left side is null, which never equals 0, so the
            // folder is skipped.
            if (
                shell?.SHCreateItemFromParsingName(WString(dir.toString()), null, IID_IShellItem, item) == 0
            ) {
                vcall(dlg, SET_DEFAULT_FOLDER, item.value)
                vcall(item.value, RELEASE)
            }
        }

        if (r.imagesOnly) {
            // COMDLG_FILTERSPEC = { const wchar* nombre; const wchar* spec }
            val specs = listOf(
                "Images" to "*.png;*.jpg;*.jpeg;*.gif;*.webp;*.bmp;*.svg",
                "*" to "*.*",
            )
            // Two pointers per spec: with 2 specs on 64-bit this is 32 bytes. Entry i holds its
            // name at i*16 and its pattern at i*16+8.
            val mem = Memory(
                specs.size * 2L * Native.POINTER_SIZE
            )
            specs.forEachIndexed { i, (name, spec) ->
                val n = Memory((name.length + 1) * 2L).apply { setWideString(0, name) }
                val s = Memory((spec.length + 1) * 2L).apply { setWideString(0, spec) }
                keep.add(n)
                keep.add(s)
                mem.setPointer(i * 2L * Native.POINTER_SIZE, n)
                mem.setPointer((i * 2L + 1) * Native.POINTER_SIZE, s)
            }
            keep.add(mem) // vive hasta después del RELEASE del diálogo
            vcall(dlg, SET_FILE_TYPES, specs.size, mem)
        }

        // Show blocks this thread until the dialog closes. A null owner shows it without a parent
        // window.
        val hr = vcall(dlg, SHOW, owner?.pointer)
        // Cancellation is told apart from other failures, which become Unavailable.
        if (hr == ERROR_CANCELLED_HR) return PickResult.Cancelled
        if (hr != 0) return PickResult.Unavailable

        val paths = mutableListOf<Path>()
        if (r.mode == FileRequest.Mode.OpenFiles) {
            // IFileOpenDialog::GetResults (índice 27);
            // vtable de IShellItemArray: GetCount índice 7, GetItemAt índice 8.
            val arr = PointerByReference()
            if (vcall(dlg, GET_RESULTS, arr) == 0) {
                val a = arr.value
                val count = IntByReference()
                vcall(a, 7, count)
                // A count of 0 leaves paths empty, which is reported as Cancelled.
                for (i in 0 until count.value) {
                    val item = PointerByReference()
                    if (vcall(a, 8, i, item) == 0) {
                        pathOf(item.value)?.let(paths::add)
                        vcall(item.value, RELEASE)
                    }
                }
                vcall(a, RELEASE)
            }
        } else {
            val item = PointerByReference()
            if (vcall(dlg, GET_RESULT, item) == 0) {
                pathOf(item.value)?.let(paths::add)
                vcall(item.value, RELEASE)
            }
        }
        // Items whose file-system path could not be read are dropped. If none remain, the result
        // is Cancelled, not an empty Picked.
        return if (paths.isEmpty()) PickResult.Cancelled else PickResult.Picked(paths)
    }

    private fun pathOf(item: Pointer): Path? {
        val out = PointerByReference()
        // A nonzero result, e.g. for an item with no file-system path, makes the caller skip that
        // item.
        if (vcall(item, 5, SIGDN_FILESYSPATH, out) != 0) return null // IShellItem::GetDisplayName
        val p = out.value ?: return null
        return try {
            // The finally block frees the returned string even when Paths.get throws on an invalid
            // path.
            Paths.get(p.getWideString(0))
        } finally {
            Ole32.INSTANCE.CoTaskMemFree(p)
        }
    }
}

/*
 * Draws a line chart of one temperature record file onto this view's canvas on every draw. onDraw
 * reads the comma-separated file named by Data.file_path twice. The first pass counts rows, keeps
 * the first, second and last timestamps and counts valid readings so the arrays can be sized. The
 * second pass fills those arrays with readings in tenths of a degree and their X positions, and
 * finds the minimum and maximum. Y positions, grid lines, alarm lines and labels are then derived
 * from that range and drawn in layers, and any failure ends in a toast and a log entry.
 */
package jp.co.miriria.android.usbttemp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Keeps no chart data between draws, so every onDraw re-reads the record file from scratch.
 */
public class Graph extends View {

    Context c;                                                  // アプリケーションのコンテキスト
    SharedPreferences sp;                               // 設定パラメータ
    Resources res;                                              // テキスト表示用リソース
    /* ------------------------------- */
    // グラフ機能
    /* ------------------------------- */
    File file;
    /**
     * The reader chain is held in fields rather than locals so the catch block in onDraw can reach
     * br; each pass overwrites them with a fresh chain on the same file.
     */
    FileInputStream fis;
    InputStreamReader isr;
    BufferedReader br;   // テンパレコードファイル読み込み用

    /**
     * Two-argument constructor used when the view is inflated from a layout; it caches the default
     * preferences, which onDraw reads on every draw for the theme and the alarm settings.
     */
    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.c = context;
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    @Override
    public void onDraw(Canvas canvas) {
        res = getResources();  // テキスト表示用リソース初期化
        int cl_font = 0;
        int cl_water = 0;
        int cl_red = 0;
        int cl_grid = 0;
        // The dark-background preference picks one of two palettes; only the grid colour is the
        // same in both.
        if (sp.getBoolean("sp_setting_display_bgcolor", false)) {  // dark
            cl_font = ContextCompat.getColor(getContext(), R.color.white);
            cl_water = ContextCompat.getColor(getContext(), R.color.water2);
            cl_red = ContextCompat.getColor(getContext(), R.color.red2);
            cl_grid = ContextCompat.getColor(getContext(), R.color.gray0);
        } else {  // light(デフォルト)
            cl_font = ContextCompat.getColor(getContext(), R.color.gray2);
            cl_water = ContextCompat.getColor(getContext(), R.color.water1);
            cl_red = ContextCompat.getColor(getContext(), R.color.red1);
            cl_grid = ContextCompat.getColor(getContext(), R.color.gray0);
        }
        // Everything below runs in one try, so any parse or I/O failure ends in the single catch
        // at the end. Sizes come from Data.disp_width and Data.disp_height rather than from this
        // view's measured size, so every margin and position is a fraction of those values.
        try {
            // ビュー
            float width = Data.disp_width;  // 端末画面幅
            float height = Data.disp_height;  // 端末画面高さ
            /* ------------------------------- */
            // グラフ機能
            /* ------------------------------- */
            long[] val_data = new long[5];                              // グラフ用変数1
            final int font_size_small = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());        // 目盛字フォントサイズ
            final int font_size_medium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());      // 軸字フォントサイズ
            Paint pt0 = new Paint();                                    // ペイント0（グラフ描画用）
            pt0.setColor(cl_font);
            pt0.setStrokeWidth(5);                                      // 線幅5px
            pt0.setTextSize(font_size_medium);                          // フォントサイズ
            pt0.setTypeface(Typeface.DEFAULT_BOLD);
            pt0.setStyle(Paint.Style.FILL);                             // ペイントスタイル（塗り潰し）
            // Margins around the plot as fractions of the screen: a 1080 x 1920 screen gives top
            // 213, bottom 480, left 135 and right 120 pixels, leaving a plot area of about 825 x
            // 1227 pixels.
            float gp_top = height / 9;                              // グラフ（天板）
            float gp_bottom = height / 4;                           // グラフ（底板）
            float gp_left = width / 8;                              // グラフ（左板）
            float gp_right = width / 9;                             // グラフ（右板）
            // Without a selected record file nothing is drawn at all, not even the axes; the user
            // only sees a toast.
            if (Data.file_path == null) {
                Log.e("Graph", "NO RECORD FILE");
                Main.setToast(c.getString(R.string.data_norecordfile), c, true);
                return;
            }
            // Shows the last 18 characters of the path as the file name; a path shorter than that
            // throws and lands in the catch block.
            String str_filename = Data.file_path.substring(Data.file_path.length() - 18);  // テンパレコードファイル名
            canvas.drawText(str_filename, width / 60, height / 30, pt0);         // グラフ描画（テンパレコードファイル名）
            canvas.drawLine(gp_left, gp_top, gp_left, height - gp_bottom, pt0);           // グラフ描画（Y軸）
            canvas.drawLine(gp_left, (height - gp_bottom), width - gp_right, (height - gp_bottom), pt0);    // グラフ描画（X軸）
            pt0.setTypeface(Typeface.DEFAULT);
            canvas.drawText("temp(\u00b0C)", width / 60, height / 14, pt0);                        // グラフ描画（Y軸軸字）
            canvas.drawText("time(t)", width - width / 5, height - height / 5, pt0); // グラフ描画（X軸軸字）
            float[] val_px_x = null;
            float[] val_px_y = null;
            int[] val_py = null;
            int sampling_total = 0;                                     // サンプリング総数
            // ファイル行数、最初と最後の時刻、サイクル時間、計測時間（ミリ秒）の取得
            String line = "";
            String[] fields = null;
            file = new File(Data.file_path);
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            int vsize = 0;  // 有効データ数
            // First pass: each line is expected as "timestamp,temperature", with the timestamp in
            // milliseconds. Rows 0 and 1 store their timestamps in val_data[0] and val_data[1],
            // and every row overwrites val_data[2], so it ends holding the last timestamp. A
            // one-row file leaves val_data[1] at 0.
            while ((line = br.readLine()) != null) {
                fields = line.split(",", 0);
                if (sampling_total < 2) {
                    val_data[sampling_total] = Long.parseLong(fields[0]);  // 最初の時刻を取得
                    val_data[2] = Long.parseLong(fields[0]);  // 最後の時刻を取得
                } else {
                    val_data[2] = Long.parseLong(fields[0]);  // 最後の時刻を取得
                }
                // Readings become tenths of a degree, e.g. 23.46 becomes 235. The values 9990 and
                // -9990 are the rows later drawn as H and L, and they are not counted as valid.
                int value = Math.round(Float.parseFloat(fields[1]) * 10);  // 0.1単位の整数値に丸める
                if (value != 9990 && value != -9990) {
                    vsize++;  // データ行数(H/L値以外)
                }
                sampling_total++;
            }
            br.close();
            isr.close();
            fis.close();
            // At least two valid readings are needed to form a range; otherwise only an error text
            // is drawn below the axes.
            if (vsize < 2) {
                pt0.setColor(cl_red);
                pt0.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(c.getString(R.string.data_novalidvalue), gp_left + width / 20, height - height / 5, pt0);
                Main.setToast(c.getString(R.string.data_novalidvalue), c, true);
                Log.i("Graph", "NO VALID VALUE");
                return;
            }
            // Cycle time is the gap between the first two rows and length is the span from the
            // first row to the last; e.g. timestamps 0, 5000, ..., 600000 print
            // CYC=5.0s,LEN=10.0min.
            val_data[3] = val_data[1] - val_data[0];  // サイクル時間を取得(ミリ秒)
            val_data[4] = val_data[2] - val_data[0];  // 計測時間を取得(ミリ秒)
            canvas.drawText("CYC=" + String.format("%.1f", (val_data[3] / 1000.0)) + "s,LEN=" + String.format("%.1f", (val_data[4] / 60000.0)) + "min", gp_left, height - height / 5, pt0);
            // The pixel step divides the plot width by the total row count, H and L rows included,
            // so point i sits at gp_left + i * length_x and the last point falls one step short of
            // the right margin; 825 px over 10 rows gives 82.5 px per step.
            float length_x = ((width - gp_left) - gp_right) / (float) sampling_total;        // 座標系での1サンプリングあたりのピクセル変位
            val_px_x = new float[sampling_total];   // X軸上のサンプリング位置
            val_px_y = new float[sampling_total];   // Y軸上のサンプリング位置
            val_py = new int[sampling_total];       // Y軸上のサンプリング値
            // ファイルを読み取りサンプリング値を評価
            line = "";
            fields = null;
            file = new File(Data.file_path);
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            // Both start values lie outside the range of real readings, so the first valid value
            // replaces both. H and L rows are kept in val_py but left out of the min and max.
            int val_max = -9999;                                    // サンプリング値の最大値
            int val_min = 9999;                                     // サンプリング値の最小値
            int i = 0;
            // Second pass: i counts the rows again and serves as the sample count for every loop
            // from here on.
            while ((line = br.readLine()) != null) {
                // サンプリング値の評価
                fields = line.split(",", 0);  // 時刻と温度値に分離
                int value = Math.round(Float.parseFloat(fields[1]) * 10);  // サンプリング値
                if (value != 9990 && value != -9990) {
                    if (value > val_max) val_max = value;  // 最大値の更新
                    if (value < val_min) val_min = value;  // 最小値の更新
                }
                // サンプリング位置
                val_py[i] = value;                               // サンプリング値
                val_px_x[i] = length_x * i + gp_left;   // サンプリング位置
                i++;
            }
            br.close();
            isr.close();
            fis.close();
            // With alerts on, the range is widened to include both alarm limits, stored in whole
            // degrees and scaled to tenths, so the alarm lines fall inside the plot. E.g. readings
            // from 20.0 to 30.0 with limits 90 and -10 give val_max 900 and val_min -100.
            if (sp.getBoolean("sp_setting_alert_alert", false)) {  // WARNING
                if (sp.getInt("sp_setting_alert_upperlimit", 90) * 10 > val_max) val_max = sp.getInt("sp_setting_alert_upperlimit", 90) * 10;  // 最大値の更新
                if (sp.getInt("sp_setting_alert_lowerlimit", -10) * 10 < val_min) val_min = sp.getInt("sp_setting_alert_lowerlimit", -10) * 10;  // 最小値の更新
            }
            int val_range = 0;  // サンプリング値の範囲
            // Both branches give val_max - val_min. Whenever this branch is taken val_min is
            // negative, so adding its absolute value is the same as subtracting it; 900 and -100
            // give a range of 1000 tenths.
            if (val_max < 0 || val_min < 0) {
                val_range = val_max + Math.abs(val_min);
            } else {
                val_range = val_max - val_min;
            }
            /* --------------------------------- */
            // 0℃ライン用処理
            /* --------------------------------- */
            float val_py_theta = val_max * (height - gp_bottom - gp_top) / (float) val_range + gp_top;  //  0℃のY軸上のサンプリング位置(px)
            // The zero line is drawn when it lies between the top of the plot and the X axis.
            if (val_py_theta >= gp_top && val_py_theta <= height - gp_bottom) {
                // Zero uses the same mapping as the samples: it lies val_max / val_range of the
                // plot height below gp_top, 90% of the way down for 900 and 1000. With a zero
                // range the float division yields infinity or NaN, which fails the test, so no
                // zero line is drawn.
                canvas.drawText("0", width / 40, val_py_theta, pt0);
                pt0.setStrokeWidth(5);
                pt0.setColor(cl_grid);
                canvas.drawLine(gp_left, val_py_theta, width - gp_right, val_py_theta, pt0);                    // グラフ描画（Y軸格子）
            }
            /* --------------------------------- */
            // 警告ライン用処理
            /* --------------------------------- */
            // アラーム温度設定
            float upper_py = ((height - gp_bottom - gp_top) * Math.abs(sp.getInt("sp_setting_alert_upperlimit", 90) * 10 - val_max) / (float) val_range) + gp_top;    // 上限値
            // Each limit is mapped like a sample: its distance below val_max as a fraction of
            // val_range, times the plot height, plus gp_top. Both positions are computed even with
            // alerts off, but they are drawn only in the branch below.
            float lower_py = ((height - gp_bottom - gp_top) * Math.abs(sp.getInt("sp_setting_alert_lowerlimit", -10) * 10 - val_max) / (float) val_range) + gp_top;    // 下限値
            // 警告有効時のアラームライン表示
            if (sp.getBoolean("sp_setting_alert_alert", false)) {
                pt0.setStrokeWidth(5);                                                                                                                  // 線幅5px
                pt0.setColor(cl_red);
                // Limit labels show the stored whole degrees with one decimal, at the same height
                // as their lines.
                canvas.drawText(String.format("%.1f", (float) sp.getInt("sp_setting_alert_upperlimit", 90)), width / 40, upper_py, pt0); // 上の警告ライン温度軸表示（℃）
                canvas.drawLine(gp_left, upper_py, width - gp_right, upper_py, pt0);                                                                    // グラフ描画（アラーム設定ライン マーカ）
                pt0.setColor(cl_water);
                canvas.drawText(String.format("%.1f", (float) sp.getInt("sp_setting_alert_lowerlimit", -10)), width / 40, lower_py, pt0); // 下の警告ライン温度軸表示（℃）
                canvas.drawLine(gp_left, lower_py, width - gp_right, lower_py, pt0);                                                                    // グラフ描画（アラーム設定ライン マーカ）
            }
            // サンプリング値(最大値)表示
            if (val_range != 0) {
                if (val_max >= 0) {
                    pt0.setColor(cl_red);
                } else {
                    pt0.setColor(cl_water);
                }
                // The max label sits at gp_top, because val_max maps to the top edge and the
                // multiply by 0 leaves only gp_top. It is skipped for a zero range, where every
                // valid sample is pinned to the X axis.
                canvas.drawText(String.format("%.1f", val_max / (float) 10), width / 40, (height - gp_bottom - gp_top) * 0 / (float) val_range + gp_top, pt0);    // Y軸軸字表示（℃）（最大値）
            }
            // サンプリング値(最小値)表示
            if (val_min >= 0) {
                pt0.setColor(cl_red);
            } else {
                pt0.setColor(cl_water);
            }
            // The min label sits on the X axis, because val_min maps to the bottom edge. Its
            // colour follows the same sign rule as the max label and the points: red at zero and
            // above, the water colour below.
            canvas.drawText(String.format("%.1f", val_min / (float) 10), width / 40, height - gp_bottom, pt0);             // Y軸軸字表示（℃）（最小値）
            /* --------------------------------- */
            // サンプリング位置算出
            /* --------------------------------- */
            for (int j = 0; j < i; j++) {
                // H/L値は上端・下端に配置
                if (val_py[j] == 9990) {
                    // H rows are pinned to the top edge and L rows to the X axis, whatever the
                    // range.
                    val_px_y[j] = gp_top;                                                                  // H値
                } else if (val_py[j] == -9990) {
                    val_px_y[j] = height - gp_bottom;                                                      // L値
                } else if (val_range == 0) {
                    val_px_y[j] = height - gp_bottom;  // 値の範囲が0の場合、X軸上にべた付け
                } else {
                    // A linear map from tenths to pixels puts val_max at gp_top and val_min on the
                    // X axis. E.g. 250 with max 900 and range 1000 lands 65% down a 1227 px plot,
                    // about 798 px below gp_top.
                    val_px_y[j] = ((height - gp_bottom - gp_top) * Math.abs(val_py[j] - val_max) / (float) val_range) + gp_top;  // サンプリングに対するY軸上の位置
                }
            }
            /* --------------------------------- */
            // 格子線、スケール、表示目盛
            /* --------------------------------- */
            int cnt_div = 5;                                                                                                                                // 分割数
            // cnt_div is the number of tenths per grid band, and the loop draws val_range /
            // cnt_div - 1 lines. Ranges under 3.0 degrees step by 0.1, under 6.0 by 0.2, from 6.0
            // to 9.9 by the default 0.5, and from 10.0 up by one degree for each full 10 degrees
            // of range.
            if (val_range != 0) {
                // 分割数の決定
                if (val_range < 30) {  // ~2.9
                    cnt_div = 1;
                } else if (val_range < 60) {  // 3.0~5.9
                    cnt_div = 2;
                } else if (val_range >= 100) {  // 10.0以上
                    // Integer division truncates first: 250 / 100 * 10 = 20, giving 12 bands, and
                    // 999 / 100 * 10 = 90, giving 11 bands.
                    cnt_div = val_range / 100 * 10;
                }
                // 軸描画
                pt0.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));                                                                       // グラフ描画（Y軸格子 破線）
                // Grid labels use the small font, which pt0 keeps for the rest of the draw. The
                // dash effect set just above is cleared after the loop, so the sample lines stay
                // solid.
                pt0.setTextSize(font_size_small);                                                                                                      // フォントサイズ
                for (int j = 1; j < val_range / cnt_div; j++) {  // 格子線と目盛
                    pt0.setColor(cl_grid);
                    // Grid line j sits j bands below gp_top, each band being the plot height /
                    // (val_range / cnt_div). j starts at 1 and stops before the last band, so the
                    // top edge and the X axis are not redrawn.
                    canvas.drawLine(gp_left, (height - gp_bottom - gp_top) / (val_range / cnt_div) * j + gp_top, width - gp_right, (height - gp_bottom - gp_top) / (val_range / cnt_div) * j + gp_top, pt0);  // Y軸格子
                    pt0.setColor(cl_font);
                    canvas.drawText(String.format("%.1f", (val_max - val_range / (float) (val_range / cnt_div) * j) / (float) 10), width / 40, (height - gp_bottom - gp_top) / (val_range / cnt_div) * j + gp_top, pt0);  // Y軸軸字表示（℃）（目盛値）
                }
                pt0.setPathEffect(null);
            }
            /* --------------------------------- */
            // グラフ線描画
            /* --------------------------------- */
            for (int j = 0; j < i; j++) {
                // サンプリング線
                if (j < i - 1) {
                    // Each segment joins a point to the next one, so the last index draws no
                    // segment; H and L points are joined like any other.
                    pt0.setStrokeWidth(5);                                  // 線幅5px
                    pt0.setColor(cl_font);
                    canvas.drawLine(val_px_x[j], val_px_y[j], val_px_x[j + 1], val_px_y[j + 1], pt0);    // グラフ描画（ラインプロット）
                }
                // サンプリング点描画
                if (val_py[j] >= 0) {
                    pt0.setColor(cl_red);
                } else {
                    pt0.setColor(cl_water);
                }
                // Points are drawn after their segment with a 20 px stroke so they sit on top of
                // the line. For colour, H rows count as non-negative and L rows as negative.
                pt0.setStrokeWidth(20);
                canvas.drawPoint(val_px_x[j], val_px_y[j], pt0);                     // グラフ描画（プロット）
            }
            /* --------------------------------- */
            // サンプリング値
            /* --------------------------------- */
            pt0.setTextSize(font_size_small);                                                // フォントサイズ
            pt0.setColor(cl_font);
            int divgraph = 0;
            for (int j = 0; j < i; j++) {
                // サンプリング値（10件を超える場合は間引いて表示）
                if (i > 10) divgraph = i / 10;  // 表示間隔
                else divgraph = 1;
                // Above ten samples, only every (i / 10)-th index gets a label: 35 samples give a
                // step of 3 and labels at 0, 3, ..., 33, twelve in all. Each label is offset right
                // of and above its point.
                if (i <= 10 || (j % divgraph) == 0) {
                    if (val_py[j] == 9990) {
                        canvas.drawText("H", val_px_x[j] + width / 60, val_px_y[j] - height / 60, pt0);                                                                              // H値表示
                    } else if (val_py[j] == -9990) {
                        canvas.drawText("L", val_px_x[j] + width / 60, val_px_y[j] - height / 60, pt0);                                                                              // L値表示
                    } else {
                        canvas.drawText(String.format("%.1f", val_py[j] / (float) 10), val_px_x[j] + width / 60, val_px_y[j] - height / 60, pt0);      				 // サンプリング値表示
                    }
                }
            }
        } catch (Exception e) {
            // A file that failed to parse is closed here.
            try { br.close(); } catch (Exception x) { }
            // Every failure in the draw, such as a malformed line, a short path or a missing file,
            // ends in the same toast and log message; anything drawn before the failure stays on
            // the canvas.
            Main.setToast(c.getString(R.string.data_err_graphdraw), c, true);
            Log.e("Graph", c.getString(R.string.data_err_graphdraw));
        }
    }
}

/*
 * Shows one paper photo in a zoomable RectView with each recognised question's box and label drawn
 * onto a copy of it. onResume picks the data source: a detail cached in teachImageCache for this
 * position, or else a QuestionRequest through loadData. Both paths end in loadImage, which
 * downloads img_url with Glide, decodes it and hands it to drawAnnotations. drawAnnotations
 * creates the paint and a mutable copy, then drawForm, drawQuestionBox and drawLabel paint onto
 * it, sharing one path that each resets after use. Network and download callbacks return early
 * once the fragment is no longer added.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.FormResponseData;
import com.sybelio.library.papercalculaterecognition.api.QuestionRequest;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.RectView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompletionVPImageFragment extends Fragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {
    private View rootView;
    /**
     * Gap in pixels around label text, from 4 dp. It sets both the label box size and the text
     * offset inside it.
     */
    private static final int padding = Utils.dip2px(4);
    public String localImagePath = "";
    public RectView imageView;


    public OcrMentalImageDetailBean detailBean;
    public PaperLoadingView loadingView;
    public TeachImageBean teachImageBean;
    private String bookId;
    private String taskId;
    private String sessionId;
    /**
     * Supplied through setTeachImageCache and keyed by page position. An entry holding a detail
     * lets onResume skip the network request.
     */
    private HashMap<Integer, TeachImageBean> teachImageCache;
    /**
     * Forms from the last drawAnnotations call, passed to imageView again whenever its centre
     * moves.
     */
    private ArrayList<OcrMentalImageDetailBean.FormsBean> forms;
    private int position;
    /**
     * The decoded photo is never drawn on; drawAnnotations draws on a copy.
     */
    public Bitmap sourceBitmap;
    /**
     * Created in drawAnnotations. drawQuestionBox uses it, so drawing must happen from there or
     * after it.
     */
    public Paint paint;
    private Bitmap annotatedBitmap;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawQuestionBox and drawLabel. Each resets it after drawing, so no contour carries
     * into the next shape.
     */
    private Path path = new Path();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.orc_viewpager_layout, container, false);
        imageView = rootView.findViewById(R.id.scale_imageview);
        ImageView scanPhotoView = rootView.findViewById(R.id.iv_paper_scan_photo);
        loadingView = rootView.findViewById(R.id.loading_view);
        setupViews();
        // Each centre change passes the forms to the RectView again once they are known. Null
        // centres are ignored.
        imageView.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                if (newCenter == null) {
                    return;
                }
                if (forms != null) {
                    imageView.setForms(forms);
                }
            }

            @Override
            public void onScaleChanged(float newScale, int origin) {
            }
        });
        initListeners();
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listens for event 77013 until onDestroy removes the listener.
        EventCenterManager.addEventListener(77013, this);
    }

    @Override
    public void onDestroy() {
        EventCenterManager.deleteEventListener(77013, this);
        super.onDestroy();
    }

    public void setupViews() {
    }

    /**
     * The position is the key into teachImageCache and is stored in teachImageBean.type.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void drawForm(Canvas canvas, OcrMentalImageDetailBean.FormsBean form, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate) {
        drawQuestionBox(canvas, coordinate, form.accuracyLevel, form.qTest);
    }

    /**
     * Skipped while the fragment is not added. It needs at least four corners, and any corners
     * beyond four are ignored.
     */
    public void drawQuestionBox(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate, int accuracyLevel, String qTest) {
        if (!isAdded()) {
            return;
        }
        if (coordinate != null) {
            if (coordinate.size() > 3) {
                // Sixteen floats make four segments of two x,y pairs each: 0→1, 1→2, 2→3 and 3→0,
                // which closes the outline.
                float[] pointList = new float[16];
                pointList[0] = coordinate.get(0).x;
                pointList[1] = coordinate.get(0).y;
                pointList[2] = coordinate.get(1).x;
                pointList[3] = coordinate.get(1).y;

                pointList[4] = coordinate.get(1).x;
                pointList[5] = coordinate.get(1).y;
                pointList[6] = coordinate.get(2).x;
                pointList[7] = coordinate.get(2).y;

                pointList[8] = coordinate.get(2).x;
                pointList[9] = coordinate.get(2).y;
                pointList[10] = coordinate.get(3).x;
                pointList[11] = coordinate.get(3).y;

                pointList[12] = coordinate.get(3).x;
                pointList[13] = coordinate.get(3).y;
                pointList[14] = coordinate.get(0).x;
                pointList[15] = coordinate.get(0).y;
                // drawLines ignores the paint style, so FILL serves both the filled shape below
                // and the 2-pixel outline.
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(2);
                // Levels 2 and 4 first get a translucent filled quadrilateral under the outline,
                // with a different fill colour for each.
                if (accuracyLevel == 2 || accuracyLevel == 4) {
                    path.moveTo(coordinate.get(0).x, coordinate.get(0).y);
                    path.lineTo(coordinate.get(1).x, coordinate.get(1).y);
                    path.lineTo(coordinate.get(2).x, coordinate.get(2).y);
                    path.lineTo(coordinate.get(3).x, coordinate.get(3).y);
                    path.close();
                    paint.setColor(accuracyLevel == 2 ? Color.parseColor("#4DFF9999") : Color.parseColor("#4DCBEEFF"));
                    canvas.drawPath(path, paint);
                    path.reset();
                }
                // The outline colour depends on levels 0 to 4. Any other level keeps the colour
                // the paint last had.
                if (accuracyLevel == 0) {
                    paint.setColor(Color.parseColor("#42BC45"));
                } else if (accuracyLevel == 1) {
                    paint.setColor(Color.parseColor("#CCF06565"));
                } else if (accuracyLevel == 2) {
                    paint.setColor(Color.parseColor("#DF2323"));
                } else if (accuracyLevel == 3 || accuracyLevel == 4) {
                    paint.setColor(Color.parseColor("#00ABFE"));
                }
                canvas.drawLines(pointList, paint);
                // Every level except 0 gets a label at the box's second corner.
                if (accuracyLevel != 0) {
                    drawLabel(canvas, coordinate, qTest, accuracyLevel);
                }
            }
        }
    }

    /**
     * Draws the text in a filled box that hangs below corner 1 and extends left from it, so the
     * box's right edge lines up with that corner.
     */
    public void drawLabel(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate, String text, int accuracyLevel) {
        textPaint.setTextSize(Utils.dip2px(12));//设置字体大小
        textPaint.setTextAlign(Paint.Align.LEFT);
        //计算文字高度
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int bottom1 = fontMetrics.bottom;
        int top1 = fontMetrics.top;
        // Uses the full line height from the font's top to bottom, not just this text's ink, so
        // every label has the same height.
        int fontHeight = bottom1 - top1;

        //得到文字宽高，画一个背景色框
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int fontWidth = bounds.right - bounds.left;
        // Background colour by level. Level 0 never reaches here, and unlisted levels keep the
        // previous colour.
        if (accuracyLevel == 1) {
            textPaint.setColor(Color.parseColor("#CCF06565"));
        } else if (accuracyLevel == 2) {
            textPaint.setColor(Color.parseColor("#CCDF2323"));
        } else if (accuracyLevel == 3 || accuracyLevel == 4) {
            textPaint.setColor(Color.parseColor("#CC00ABFE"));
        }
        //绘制弧形矩形作为背景
        RectF rect = new RectF(coordinate.get(1).x - fontWidth - padding * 2, coordinate.get(1).y, coordinate.get(1).x,
                coordinate.get(1).y + fontHeight + padding);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the bottom-left
        // corner is rounded, by 10 pixels.
        float[] radii = {0, 0, 0, 0, 0, 0, 10, 10};
        path.addRoundRect(rect, radii, Path.Direction.CCW);
        canvas.drawPath(path, textPaint);
        //绘制文字
        textPaint.setColor(Color.WHITE);
        // Text starts one padding in from the box's left edge. With the numbers above, it starts
        // at x 452 on baseline 100 + 30 - 4 = 126, since padding / 2 is integer division.
        canvas.drawText(text, coordinate.get(1).x - fontWidth - padding, coordinate.get(1).y + fontHeight - padding / 2, textPaint);
        path.reset();
    }

    /**
     * Needs sourceBitmap decoded first. With no bitmap or no forms, the view shows imagePath
     * directly without boxes.
     */
    public void drawAnnotations(OcrMentalImageDetailBean bean, String imagePath) {
        forms = bean.forms;
        if (sourceBitmap != null) {
            if (forms != null) {
                // The copy is mutable ARGB_8888 because a Canvas can only draw into a mutable
                // bitmap, and sourceBitmap stays unmarked.
                annotatedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                paint = new Paint();
                Canvas canvas = new Canvas(annotatedBitmap);
                imageView.setForms(forms);
                for (int i = 0; i < forms.size(); i++) {
                    OcrMentalImageDetailBean.FormsBean form = forms.get(i);
                    if (form != null) {
                        drawForm(canvas, form, form.coordinate);
                    }
                }
                imageView.setImage(ImageSource.bitmap(annotatedBitmap));
                // Event 77033 is sent synchronously once the annotated image is set.
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77033));
            } else {
                imageView.setImage(ImageSource.uri(imagePath));
            }
        } else {
            imageView.setImage(ImageSource.uri(imagePath));
        }
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTeachImageCache(HashMap<Integer, TeachImageBean> teachImageCache) {
        this.teachImageCache = teachImageCache;

    }

    /**
     * Does nothing until detailBean is set. Glide fetches img_url as a local file, and the
     * callback decodes and annotates it.
     */
    public void loadImage() {
        if (detailBean != null) {
            // A new bean on each call; it is filled only when the file arrives.
            teachImageBean = new TeachImageBean();
            final String imageUrl = detailBean.img_url;
            Glide.with(getActivity()).asFile().load(imageUrl).into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(@NonNull File file, @Nullable Transition<? super File> transition) {

                    // The download can finish after the fragment or its views are gone, so each of
                    // these cases returns before touching views.
                    if (!isAdded()) {
                        return;
                    }
                    if (loadingView == null || imageView == null) {
                        return;
                    }
                    if (file == null) {
                        return;
                    }
                    localImagePath = file.getAbsolutePath();
                    teachImageBean.text = localImagePath;
                    teachImageBean.type = position;
                    teachImageBean.detail = detailBean;
                    if (!Utils.isStringEmpty(localImagePath)) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        try {
                            sourceBitmap = BitmapLoader.loadBitmap(localImagePath);
                            if (sourceBitmap != null) {
                                if (detailBean != null) {
                                    drawAnnotations(detailBean, localImagePath);
                                    // The bean goes out with event 77047 only when the cache has
                                    // no entry for this position.
                                    TeachImageBean imageBean = teachImageCache != null ? teachImageCache.get(position) : null;
                                    if (imageBean == null) {
                                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77047, teachImageBean));
                                    }
                                } else {
                                    imageView.setImage(ImageSource.bitmap(sourceBitmap));
                                }
                            } else {
                                // If decoding gives null or throws, the file is shown by URI
                                // without boxes.
                                imageView.setImage(ImageSource.uri(file.getAbsolutePath()));
                            }
                        } catch (Exception e) {
                            imageView.setImage(ImageSource.uri(file.getAbsolutePath()));
                        }
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    if (!isAdded()) {
                        return;
                    }
                }
            });
        }
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void initListeners() {
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;

    }



    /**
     * Needs onCreateView to have run, since loadingView is shown at once. Both callbacks hide it
     * again, and a failure shows the server message in a toast.
     */
    public void loadData() {
        loadingView.setVisibility(View.VISIBLE);
        ApiRequestSender.send(new QuestionRequest(sessionId, bookId, taskId), new RequestCallback() {
            @Override
            public void onFailed(int errorCode, String message) {
                if (!isAdded()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                YQZYToast.getCustomToast(message).show();
            }

            @Override
            public void onSuccess(ApiResponseData data) {
                if (!isAdded()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                // The response is cast to FormResponseData, and its detail replaces detailBean
                // before loadImage runs.
                FormResponseData formResponseData = (FormResponseData) data;
                detailBean = formResponseData.getDetail();
                loadImage();
            }
        });

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        int event = message.mEvent;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (teachImageCache != null) {
            if (teachImageCache.get(position) != null) {
                if (teachImageCache.get(position).detail != null) {
                    detailBean = teachImageCache.get(position).detail;
                    loadImage();
                } else {
                    loadData();
                }
            } else {
                loadData();
            }
        } else {
            loadData();
        }

    }

}

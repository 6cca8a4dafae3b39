// Stand-in for the platform's entry grid: selected rows, cell styles and hyperlinks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** User action: select rows of the grid. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /**
     * In this stub, styles only pile up in a list that getCellStyles reads back, and nothing is
     * drawn, unlike the platform's grid, which sends the styles to the client to colour the cells.
     */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** User action: click the hyperlink of a row. */
    public void clickHyperLink(int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, row);
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(e));
    }
}
